/*
 * Supplies ChatListPresenceViewModel objects by reading a LiveChatPresence and a HomeTabs from
 * their providers on every get. No scope is declared, so nothing is cached between calls.
 */
package ru.garsario.garsario.feature.chats.ui.list;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.chats.data.LiveChatPresence;
import ru.garsario.garsario.feature.shell.HomeTabs;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class ChatListPresenceViewModel_Factory implements Factory<ChatListPresenceViewModel> {
  private final Provider<LiveChatPresence> presenceProvider;

  private final Provider<HomeTabs> tabsProvider;

  private ChatListPresenceViewModel_Factory(Provider<LiveChatPresence> presenceProvider,
      Provider<HomeTabs> tabsProvider) {
    this.presenceProvider = presenceProvider;
    this.tabsProvider = tabsProvider;
  }

  // Reads the presence provider before the tabs provider. If either throws, no view model is
  // built.
  @Override
  public ChatListPresenceViewModel get() {
    return newInstance(presenceProvider.get(), tabsProvider.get());
  }

  public static ChatListPresenceViewModel_Factory create(
      Provider<LiveChatPresence> presenceProvider, Provider<HomeTabs> tabsProvider) {
    return new ChatListPresenceViewModel_Factory(presenceProvider, tabsProvider);
  }

  // Builds directly from ready values, skipping the providers, with arguments in constructor
  // order.
  public static ChatListPresenceViewModel newInstance(LiveChatPresence presence, HomeTabs tabs) {
    return new ChatListPresenceViewModel(presence, tabs);
  }
}
