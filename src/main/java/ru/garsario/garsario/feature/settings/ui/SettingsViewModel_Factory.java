package ru.garsario.garsario.feature.settings.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.core.theme.ThemeController;
import ru.garsario.garsario.core.update.UpdateService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoDownloadSettings;
import ru.garsario.garsario.feature.safety.data.SafetyRepository;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;

/**
 * Unlike SettingsBadge and AppSettingsRepository, this type carries no scope, so each get creates
 * a new view model. The ApplicationScope qualifier belongs to the CoroutineScope input.
 */
@ScopeMetadata
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<LocalSettings> localProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<ChatListRepository> chatsProvider;

  // SettingsBadge is marked Singleton in its own factory's metadata, so view models may receive a
  // shared badge while each view model is new.
  private final Provider<SettingsBadge> badgeProvider;

  private final Provider<UpdateService> updatesProvider;

  private final Provider<ThemeController> themesProvider;

  private final Provider<SafetyRepository> safetyProvider;

  // This is the only CoroutineScope input, and it is resolved under the ApplicationScope
  // qualifier.
  private final Provider<CoroutineScope> appScopeProvider;

  private final Provider<AutoDownloadSettings> autoDownloadSettingsProvider;

  // The parameter order here fixes the order of the fields, of create and of newInstance. All four
  // lists must stay aligned when a dependency is added or removed.
  private SettingsViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<LocalSettings> localProvider, Provider<AppSettingsRepository> appSettingsProvider,
      Provider<ChatListRepository> chatsProvider, Provider<SettingsBadge> badgeProvider,
      Provider<UpdateService> updatesProvider, Provider<ThemeController> themesProvider,
      Provider<SafetyRepository> safetyProvider, Provider<CoroutineScope> appScopeProvider,
      Provider<AutoDownloadSettings> autoDownloadSettingsProvider) {
    this.authProvider = authProvider;
    this.localProvider = localProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.chatsProvider = chatsProvider;
    this.badgeProvider = badgeProvider;
    this.updatesProvider = updatesProvider;
    this.themesProvider = themesProvider;
    this.safetyProvider = safetyProvider;
    this.appScopeProvider = appScopeProvider;
    this.autoDownloadSettingsProvider = autoDownloadSettingsProvider;
  }

  @Override
  public SettingsViewModel get() {
    // The ten values are requested left to right in constructor order: auth, local, appSettings,
    // chats, badge, updates, themes, safety, appScope and autoDownloadSettings. Requesting the
    // badge runs its own provider, which may in turn reach the chat, auth, update and safety
    // bindings.
    return newInstance(authProvider.get(), localProvider.get(), appSettingsProvider.get(), chatsProvider.get(), badgeProvider.get(), updatesProvider.get(), themesProvider.get(), safetyProvider.get(), appScopeProvider.get(), autoDownloadSettingsProvider.get());
  }

  // This method only stores the providers and calls none of them. Dependencies are resolved lazily
  // when get runs.
  public static SettingsViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<LocalSettings> localProvider, Provider<AppSettingsRepository> appSettingsProvider,
      Provider<ChatListRepository> chatsProvider, Provider<SettingsBadge> badgeProvider,
      Provider<UpdateService> updatesProvider, Provider<ThemeController> themesProvider,
      Provider<SafetyRepository> safetyProvider, Provider<CoroutineScope> appScopeProvider,
      Provider<AutoDownloadSettings> autoDownloadSettingsProvider) {
    return new SettingsViewModel_Factory(authProvider, localProvider, appSettingsProvider, chatsProvider, badgeProvider, updatesProvider, themesProvider, safetyProvider, appScopeProvider, autoDownloadSettingsProvider);
  }

  // This method builds a view model from ready values, skipping the providers. Its argument order
  // must match both get and the constructor.
  public static SettingsViewModel newInstance(AuthRepository auth, LocalSettings local,
      AppSettingsRepository appSettings, ChatListRepository chats, SettingsBadge badge,
      UpdateService updates, ThemeController themes, SafetyRepository safety,
      CoroutineScope appScope, AutoDownloadSettings autoDownloadSettings) {
    return new SettingsViewModel(auth, local, appSettings, chats, badge, updates, themes, safety, appScope, autoDownloadSettings);
  }
}
