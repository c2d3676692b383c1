/*
 * Assembles a RealtimeCoordinator from ten dependencies covering auth, token storage, the socket
 * service, theme control, theme repository and selector, app settings, device registration, app
 * visibility and a coroutine scope. create() stores one provider per dependency without resolving
 * any of them; get() resolves all ten in the constructor's parameter order and forwards them to
 * newInstance, which calls the constructor. Nothing is looked up or built until get() runs, and
 * nothing is kept between calls.
 */
package ru.garsario.garsario.feature.realtime;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.push.AppVisibility;
import ru.garsario.garsario.core.push.DeviceRegistration;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.theme.ThemeController;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;
import ru.garsario.garsario.feature.themes.data.ThemeRepository;
import ru.garsario.garsario.feature.themes.data.ThemeSelector;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class RealtimeCoordinator_Factory implements Factory<RealtimeCoordinator> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<ThemeController> themesProvider;

  private final Provider<ThemeRepository> themeRepoProvider;

  private final Provider<ThemeSelector> themeSelectorProvider;

  private final Provider<AppSettingsRepository> settingsProvider;

  private final Provider<DeviceRegistration> devicesProvider;

  private final Provider<AppVisibility> visibilityProvider;

  // The coroutine scope handed to the coordinator; like the other nine providers, it is asked for
  // its value only when get() runs.
  private final Provider<CoroutineScope> scopeProvider;

  private RealtimeCoordinator_Factory(Provider<AuthRepository> authProvider,
      Provider<TokenStorage> tokensProvider, Provider<SocketService> socketProvider,
      Provider<ThemeController> themesProvider, Provider<ThemeRepository> themeRepoProvider,
      Provider<ThemeSelector> themeSelectorProvider, Provider<AppSettingsRepository> settingsProvider,
      Provider<DeviceRegistration> devicesProvider, Provider<AppVisibility> visibilityProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.authProvider = authProvider;
    this.tokensProvider = tokensProvider;
    this.socketProvider = socketProvider;
    this.themesProvider = themesProvider;
    this.themeRepoProvider = themeRepoProvider;
    this.themeSelectorProvider = themeSelectorProvider;
    this.settingsProvider = settingsProvider;
    this.devicesProvider = devicesProvider;
    this.visibilityProvider = visibilityProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public RealtimeCoordinator get() {
    // Each of the ten providers is asked exactly once per call, left to right, so a provider that
    // throws stops the call before later providers are touched and before any coordinator exists.
    return newInstance(authProvider.get(), tokensProvider.get(), socketProvider.get(), themesProvider.get(), themeRepoProvider.get(), themeSelectorProvider.get(), settingsProvider.get(), devicesProvider.get(), visibilityProvider.get(), scopeProvider.get());
  }

  public static RealtimeCoordinator_Factory create(Provider<AuthRepository> authProvider,
      Provider<TokenStorage> tokensProvider, Provider<SocketService> socketProvider,
      Provider<ThemeController> themesProvider, Provider<ThemeRepository> themeRepoProvider,
      Provider<ThemeSelector> themeSelectorProvider, Provider<AppSettingsRepository> settingsProvider,
      Provider<DeviceRegistration> devicesProvider, Provider<AppVisibility> visibilityProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new RealtimeCoordinator_Factory(authProvider, tokensProvider, socketProvider, themesProvider, themeRepoProvider, themeSelectorProvider, settingsProvider, devicesProvider, visibilityProvider, scopeProvider);
  }

  public static RealtimeCoordinator newInstance(AuthRepository auth, TokenStorage tokens,
      SocketService socket, ThemeController themes, ThemeRepository themeRepo,
      ThemeSelector themeSelector, AppSettingsRepository settings, DeviceRegistration devices,
      AppVisibility visibility, CoroutineScope scope) {
    // All ten parameter types differ, so passing arguments out of order fails to compile instead
    // of silently wiring the wrong dependency.
    return new RealtimeCoordinator(auth, tokens, socket, themes, themeRepo, themeSelector, settings, devices, visibility, scope);
  }
}
