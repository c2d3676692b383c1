/*
 * Assembles a CreatePostViewModel from four inputs: saved state, the feed and families
 * repositories, and a PostPhotoPrep. The private constructor only stores the providers, and they
 * are read only inside get(). get() forwards their values in a fixed order to newInstance and on
 * to the view-model constructor. A new view model is built on every get().
 */
package ru.garsario.garsario.feature.feed.ui;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.families.data.FamiliesRepository;
import ru.garsario.garsario.feature.feed.data.FeedRepository;
import ru.garsario.garsario.feature.feed.data.PostPhotoPrep;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CreatePostViewModel_Factory implements Factory<CreatePostViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<FeedRepository> repoProvider;

  private final Provider<FamiliesRepository> familiesProvider;

  // Read on each get(). If this provider is backed by PostPhotoPrep_Factory, every view model gets
  // its own PostPhotoPrep, because that factory constructs one per call.
  private final Provider<PostPhotoPrep> prepProvider;

  private CreatePostViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<FeedRepository> repoProvider, Provider<FamiliesRepository> familiesProvider,
      Provider<PostPhotoPrep> prepProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repoProvider = repoProvider;
    this.familiesProvider = familiesProvider;
    this.prepProvider = prepProvider;
  }

  @Override
  public CreatePostViewModel get() {
    // Arguments are evaluated left to right, so savedState is requested first and prep last. An
    // exception from an earlier provider stops the later ones from being called.
    return newInstance(savedStateProvider.get(), repoProvider.get(), familiesProvider.get(), prepProvider.get());
  }

  public static CreatePostViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<FeedRepository> repoProvider, Provider<FamiliesRepository> familiesProvider,
      Provider<PostPhotoPrep> prepProvider) {
    return new CreatePostViewModel_Factory(savedStateProvider, repoProvider, familiesProvider, prepProvider);
  }

  // Parameter order mirrors the CreatePostViewModel constructor, and get() relies on that order
  // when it passes values by position.
  public static CreatePostViewModel newInstance(SavedStateHandle savedState, FeedRepository repo,
      FamiliesRepository families, PostPhotoPrep prep) {
    return new CreatePostViewModel(savedState, repo, families, prep);
  }
}
