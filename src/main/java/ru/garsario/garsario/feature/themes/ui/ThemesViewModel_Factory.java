/*
 * Constructs ThemesViewModel from six collaborators: the theme repository and selector, the theme
 * controller, the socket service, local settings and app settings. get() resolves each provider in
 * constructor order and forwards the values to newInstance. The scope metadata here is empty, so
 * the binding is unscoped and every get() produces a separate view model.
 */
package ru.garsario.garsario.feature.themes.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.core.theme.ThemeController;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;
import ru.garsario.garsario.feature.themes.data.ThemeRepository;
import ru.garsario.garsario.feature.themes.data.ThemeSelector;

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
public final class ThemesViewModel_Factory implements Factory<ThemesViewModel> {
  private final Provider<ThemeRepository> repoProvider;

  private final Provider<ThemeSelector> selectorProvider;

  private final Provider<ThemeController> themesProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<LocalSettings> localProvider;

  private final Provider<AppSettingsRepository> settingsProvider;

  private ThemesViewModel_Factory(Provider<ThemeRepository> repoProvider,
      Provider<ThemeSelector> selectorProvider, Provider<ThemeController> themesProvider,
      Provider<SocketService> socketProvider, Provider<LocalSettings> localProvider,
      Provider<AppSettingsRepository> settingsProvider) {
    this.repoProvider = repoProvider;
    this.selectorProvider = selectorProvider;
    this.themesProvider = themesProvider;
    this.socketProvider = socketProvider;
    this.localProvider = localProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public ThemesViewModel get() {
    // Each call also calls get() on the selector provider. If that binding is a shared singleton,
    // several view models receive the same ThemeSelector, while the view model itself is new each
    // time.
    return newInstance(repoProvider.get(), selectorProvider.get(), themesProvider.get(), socketProvider.get(), localProvider.get(), settingsProvider.get());
  }

  public static ThemesViewModel_Factory create(Provider<ThemeRepository> repoProvider,
      Provider<ThemeSelector> selectorProvider, Provider<ThemeController> themesProvider,
      Provider<SocketService> socketProvider, Provider<LocalSettings> localProvider,
      Provider<AppSettingsRepository> settingsProvider) {
    return new ThemesViewModel_Factory(repoProvider, selectorProvider, themesProvider, socketProvider, localProvider, settingsProvider);
  }

  public static ThemesViewModel newInstance(ThemeRepository repo, ThemeSelector selector,
      ThemeController themes, SocketService socket, LocalSettings local,
      AppSettingsRepository settings) {
    // This is a plain constructor call. The arguments are matched to ThemesViewModel's constructor
    // parameters by position, not by name, so they must stay in the same order.
    return new ThemesViewModel(repo, selector, themes, socket, local, settings);
  }
}
