/*
 * Produces a CommentsViewModel from a SavedStateHandle and a FeedRepository, both drawn from
 * providers at the moment get() is called. No scope name is recorded, and each get() returns a new
 * view model.
 */
package ru.garsario.garsario.feature.feed.ui;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.feed.data.FeedRepository;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CommentsViewModel_Factory implements Factory<CommentsViewModel> {
  // Queried once per get(), so each view model receives whatever SavedStateHandle the provider
  // yields at that moment.
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<FeedRepository> repoProvider;

  private CommentsViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<FeedRepository> repoProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repoProvider = repoProvider;
  }

  @Override
  public CommentsViewModel get() {
    return newInstance(savedStateProvider.get(), repoProvider.get());
  }

  public static CommentsViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<FeedRepository> repoProvider) {
    return new CommentsViewModel_Factory(savedStateProvider, repoProvider);
  }

  // A direct construction path for callers that already have both values; it skips the providers
  // entirely.
  public static CommentsViewModel newInstance(SavedStateHandle savedState, FeedRepository repo) {
    return new CommentsViewModel(savedState, repo);
  }
}
