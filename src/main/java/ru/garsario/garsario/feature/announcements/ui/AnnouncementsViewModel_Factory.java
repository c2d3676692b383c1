/*
 * Constructs an AnnouncementsViewModel from six collaborators: the announcements, reads, auth,
 * families and chat-list repositories, plus the active family holder. Each dependency is held as a
 * provider and resolved only when get() runs, so building the factory builds none of them.
 * create() wires the six providers. newInstance takes objects that are already built, for callers
 * that have no providers.
 */
package ru.garsario.garsario.feature.announcements.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.ActiveFamily;
import ru.garsario.garsario.feature.announcements.data.AnnouncementsRepository;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.families.data.FamiliesRepository;
import ru.garsario.garsario.feature.reads.data.ReadsRepository;

/**
 * Unlike the data-layer factories, which record Singleton, this scope annotation names no scope
 * for the view model.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AnnouncementsViewModel_Factory implements Factory<AnnouncementsViewModel> {
  private final Provider<AnnouncementsRepository> repoProvider;

  private final Provider<ReadsRepository> readsProvider;

  private final Provider<ActiveFamily> activeFamilyProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<FamiliesRepository> familiesProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private AnnouncementsViewModel_Factory(Provider<AnnouncementsRepository> repoProvider,
      Provider<ReadsRepository> readsProvider, Provider<ActiveFamily> activeFamilyProvider,
      Provider<AuthRepository> authProvider, Provider<FamiliesRepository> familiesProvider,
      Provider<ChatListRepository> chatsProvider) {
    this.repoProvider = repoProvider;
    this.readsProvider = readsProvider;
    this.activeFamilyProvider = activeFamilyProvider;
    this.authProvider = authProvider;
    this.familiesProvider = familiesProvider;
    this.chatsProvider = chatsProvider;
  }

  @Override
  public AnnouncementsViewModel get() {
    // Java evaluates the arguments left to right, so the six providers are resolved in constructor
    // order on every call. Any work a provider does when resolved happens in that same order.
    return newInstance(repoProvider.get(), readsProvider.get(), activeFamilyProvider.get(), authProvider.get(), familiesProvider.get(), chatsProvider.get());
  }

  public static AnnouncementsViewModel_Factory create(
      Provider<AnnouncementsRepository> repoProvider, Provider<ReadsRepository> readsProvider,
      Provider<ActiveFamily> activeFamilyProvider, Provider<AuthRepository> authProvider,
      Provider<FamiliesRepository> familiesProvider, Provider<ChatListRepository> chatsProvider) {
    return new AnnouncementsViewModel_Factory(repoProvider, readsProvider, activeFamilyProvider, authProvider, familiesProvider, chatsProvider);
  }

  public static AnnouncementsViewModel newInstance(AnnouncementsRepository repo,
      ReadsRepository reads, ActiveFamily activeFamily, AuthRepository auth,
      FamiliesRepository families, ChatListRepository chats) {
    // The arguments pass straight through with no checks, so a null argument reaches the
    // constructor unchanged. The parameter order must stay aligned with the constructor's.
    return new AnnouncementsViewModel(repo, reads, activeFamily, auth, families, chats);
  }
}
