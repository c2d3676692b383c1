/*
 * Assembles a DesktopShellViewModel from the home tabs, the chat list repository, shell badges,
 * the settings badge and NavRequests. create() captures a Provider for each, and get() resolves
 * them in that order and forwards them to newInstance, which calls the constructor.
 */
package ru.garsario.garsario.app.shell;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.app.nav.NavRequests;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.settings.ui.SettingsBadge;
import ru.garsario.garsario.feature.shell.HomeTabs;
import ru.garsario.garsario.feature.shell.ShellBadges;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DesktopShellViewModel_Factory implements Factory<DesktopShellViewModel> {
  // The Providers are held unresolved, and each is read once per get() call.
  private final Provider<HomeTabs> tabsProvider;

  private final Provider<ChatListRepository> chatListProvider;

  private final Provider<ShellBadges> badgesProvider;

  private final Provider<SettingsBadge> settingsBadgeProvider;

  private final Provider<NavRequests> requestsProvider;

  private DesktopShellViewModel_Factory(Provider<HomeTabs> tabsProvider,
      Provider<ChatListRepository> chatListProvider, Provider<ShellBadges> badgesProvider,
      Provider<SettingsBadge> settingsBadgeProvider, Provider<NavRequests> requestsProvider) {
    this.tabsProvider = tabsProvider;
    this.chatListProvider = chatListProvider;
    this.badgesProvider = badgesProvider;
    this.settingsBadgeProvider = settingsBadgeProvider;
    this.requestsProvider = requestsProvider;
  }

  @Override
  public DesktopShellViewModel get() {
    // A new view model is produced on every call. Whether its arguments are shared between view
    // models depends on how their Providers are scoped; NavRequests is marked singleton in its own
    // factory.
    return newInstance(tabsProvider.get(), chatListProvider.get(), badgesProvider.get(), settingsBadgeProvider.get(), requestsProvider.get());
  }

  public static DesktopShellViewModel_Factory create(Provider<HomeTabs> tabsProvider,
      Provider<ChatListRepository> chatListProvider, Provider<ShellBadges> badgesProvider,
      Provider<SettingsBadge> settingsBadgeProvider, Provider<NavRequests> requestsProvider) {
    return new DesktopShellViewModel_Factory(tabsProvider, chatListProvider, badgesProvider, settingsBadgeProvider, requestsProvider);
  }

  // The argument order mirrors the DesktopShellViewModel constructor. Adding a dependency
  // therefore means changing the fields, create, get and this method together.
  public static DesktopShellViewModel newInstance(HomeTabs tabs, ChatListRepository chatList,
      ShellBadges badges, SettingsBadge settingsBadge, NavRequests requests) {
    return new DesktopShellViewModel(tabs, chatList, badges, settingsBadge, requests);
  }
}
