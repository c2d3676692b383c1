/*
 * Builds a PeoplePresenceViewModel from two providers. create stores them, and each get call
 * resolves both and passes them to newInstance, which calls the constructor.
 */
package ru.garsario.garsario.feature.people;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.chats.data.LiveChatPresence;
import ru.garsario.garsario.feature.shell.HomeTabs;

/**
 * Unscoped. Each get() yields a new PeoplePresenceViewModel built from whatever
 * LiveChatPresence and HomeTabs instances the providers hand out.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class PeoplePresenceViewModel_Factory implements Factory<PeoplePresenceViewModel> {
  /**
   * Kept for the factory's lifetime and asked for a LiveChatPresence on every get call.
   */
  private final Provider<LiveChatPresence> presenceProvider;

  private final Provider<HomeTabs> tabsProvider;

  /**
   * Private, so instances come only from create.
   */
  private PeoplePresenceViewModel_Factory(Provider<LiveChatPresence> presenceProvider,
      Provider<HomeTabs> tabsProvider) {
    this.presenceProvider = presenceProvider;
    this.tabsProvider = tabsProvider;
  }

  @Override
  public PeoplePresenceViewModel get() {
    // Providers are read only here, in constructor parameter order: presence first, then tabs.
    return newInstance(presenceProvider.get(), tabsProvider.get());
  }

  public static PeoplePresenceViewModel_Factory create(
      Provider<LiveChatPresence> presenceProvider, Provider<HomeTabs> tabsProvider) {
    return new PeoplePresenceViewModel_Factory(presenceProvider, tabsProvider);
  }

  /**
   * Static, so a caller that already holds both dependencies can build the ViewModel without
   * providers.
   */
  public static PeoplePresenceViewModel newInstance(LiveChatPresence presence, HomeTabs tabs) {
    return new PeoplePresenceViewModel(presence, tabs);
  }
}
