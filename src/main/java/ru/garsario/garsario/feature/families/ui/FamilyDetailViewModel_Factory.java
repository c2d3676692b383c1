/*
 * Assembles a FamilyDetailViewModel from five inputs: a SavedStateHandle, the families, chat list
 * and auth repositories, and a CrestImagePreparer. create() stores one provider per input. get()
 * pulls a value from each in that order and forwards them to newInstance, which calls the
 * constructor. No scope is recorded and nothing is cached here, so each get() yields a fresh view
 * model and asks every provider, including the crest provider, for a value again.
 */
package ru.garsario.garsario.feature.families.ui;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.families.data.FamiliesRepository;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FamilyDetailViewModel_Factory implements Factory<FamilyDetailViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<FamiliesRepository> repoProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<CrestImagePreparer> crestProvider;

  private FamilyDetailViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<FamiliesRepository> repoProvider, Provider<ChatListRepository> chatsProvider,
      Provider<AuthRepository> authProvider, Provider<CrestImagePreparer> crestProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repoProvider = repoProvider;
    this.chatsProvider = chatsProvider;
    this.authProvider = authProvider;
    this.crestProvider = crestProvider;
  }

  @Override
  public FamilyDetailViewModel get() {
    // The providers are asked left to right, saved state first and the crest preparer last. An
    // exception from any of them stops the remaining calls, and no view model is built.
    return newInstance(savedStateProvider.get(), repoProvider.get(), chatsProvider.get(), authProvider.get(), crestProvider.get());
  }

  public static FamilyDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateProvider, Provider<FamiliesRepository> repoProvider,
      Provider<ChatListRepository> chatsProvider, Provider<AuthRepository> authProvider,
      Provider<CrestImagePreparer> crestProvider) {
    return new FamilyDetailViewModel_Factory(savedStateProvider, repoProvider, chatsProvider, authProvider, crestProvider);
  }

  public static FamilyDetailViewModel newInstance(SavedStateHandle savedState,
      FamiliesRepository repo, ChatListRepository chats, AuthRepository auth,
      CrestImagePreparer crest) {
    return new FamilyDetailViewModel(savedState, repo, chats, auth, crest);
  }
}
