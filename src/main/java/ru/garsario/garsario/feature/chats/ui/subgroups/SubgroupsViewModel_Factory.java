/*
 * Supplies SubgroupsViewModel objects by resolving four providers (chats, families, auth, saved
 * state) on each get() and passing the results by position to newInstance, which invokes the
 * constructor. create() wraps the providers once, and get() can then be called repeatedly. The
 * ScopeMetadata is empty and nothing is cached, so every call yields a separate view model.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups;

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
    "KotlinInternalInJava",
    "cast"
})
public final class SubgroupsViewModel_Factory implements Factory<SubgroupsViewModel> {
  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<FamiliesRepository> familiesProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<SavedStateHandle> savedStateProvider;

  private SubgroupsViewModel_Factory(Provider<ChatListRepository> chatsProvider,
      Provider<FamiliesRepository> familiesProvider, Provider<AuthRepository> authProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    this.chatsProvider = chatsProvider;
    this.familiesProvider = familiesProvider;
    this.authProvider = authProvider;
    this.savedStateProvider = savedStateProvider;
  }

  @Override
  public SubgroupsViewModel get() {
    // Java evaluates arguments left to right, so the providers are asked in declared order. If one
    // throws, the later ones are not called and no view model is built.
    return newInstance(chatsProvider.get(), familiesProvider.get(), authProvider.get(), savedStateProvider.get());
  }

  public static SubgroupsViewModel_Factory create(Provider<ChatListRepository> chatsProvider,
      Provider<FamiliesRepository> familiesProvider, Provider<AuthRepository> authProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    return new SubgroupsViewModel_Factory(chatsProvider, familiesProvider, authProvider, savedStateProvider);
  }

  // Argument order here mirrors the constructor's, and get() relies on the same order when it
  // forwards provider results.
  public static SubgroupsViewModel newInstance(ChatListRepository chats,
      FamiliesRepository families, AuthRepository auth, SavedStateHandle savedState) {
    return new SubgroupsViewModel(chats, families, auth, savedState);
  }
}
