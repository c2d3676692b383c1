package ru.garsario.garsario.feature.people;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.chats.data.LiveChatPresence;
import ru.garsario.garsario.feature.shell.HomeTabs;

/**
 * Unscoped. Each get() yields a new PeoplePresence117ViewModel built from whatever
 * LiveChatPresence and HomeTabs instances the providers hand out.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class PeoplePresence117ViewModel_Factory implements Factory<PeoplePresence117ViewModel> {
  private final Provider<LiveChatPresence> presenceProvider;

  private final Provider<HomeTabs> tabsProvider;

  private PeoplePresence117ViewModel_Factory(Provider<LiveChatPresence> presenceProvider,
      Provider<HomeTabs> tabsProvider) {
    this.presenceProvider = presenceProvider;
    this.tabsProvider = tabsProvider;
  }

  @Override
  public PeoplePresence117ViewModel get() {
    // Providers are read only here, in constructor parameter order: presence first, then tabs.
    return newInstance(presenceProvider.get(), tabsProvider.get());
  }

  public static PeoplePresence117ViewModel_Factory create(
      Provider<LiveChatPresence> presenceProvider, Provider<HomeTabs> tabsProvider) {
    return new PeoplePresence117ViewModel_Factory(presenceProvider, tabsProvider);
  }

  public static PeoplePresence117ViewModel newInstance(LiveChatPresence presence, HomeTabs tabs) {
    return new PeoplePresence117ViewModel(presence, tabs);
  }
}
