/*
 * Builds RootViewModel objects from five providers: theme control, local settings, authentication,
 * connectivity status and the call engine. create stores the providers, and get() reads each one
 * and passes the values through newInstance to the RootViewModel constructor. newInstance can also
 * be called directly with objects that are already built.
 */
package ru.garsario.garsario.app;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.calls.engine.CallEngine;
import ru.garsario.garsario.core.net.ConnectivityStatus;
import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.core.theme.ThemeController;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

/**
 * Both metadata annotations are empty, so this binding declares no scope and no qualifier, unlike
 * AppStartup_Factory. Each get() returns a new RootViewModel.
 */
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
public final class RootViewModel_Factory implements Factory<RootViewModel> {
  private final Provider<ThemeController> themesProvider;

  // RootViewModel gets no AppSettingsRepository; these five providers are all it depends on.
  private final Provider<LocalSettings> settingsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ConnectivityStatus> connectivityProvider;

  private final Provider<CallEngine> callsProvider;

  private RootViewModel_Factory(Provider<ThemeController> themesProvider,
      Provider<LocalSettings> settingsProvider, Provider<AuthRepository> authProvider,
      Provider<ConnectivityStatus> connectivityProvider, Provider<CallEngine> callsProvider) {
    this.themesProvider = themesProvider;
    this.settingsProvider = settingsProvider;
    this.authProvider = authProvider;
    this.connectivityProvider = connectivityProvider;
    this.callsProvider = callsProvider;
  }

  @Override
  public RootViewModel get() {
    // The arguments are resolved left to right, so themesProvider is read first and callsProvider
    // last. If one throws, the providers after it are not called and no RootViewModel is created.
    return newInstance(themesProvider.get(), settingsProvider.get(), authProvider.get(), connectivityProvider.get(), callsProvider.get());
  }

  public static RootViewModel_Factory create(Provider<ThemeController> themesProvider,
      Provider<LocalSettings> settingsProvider, Provider<AuthRepository> authProvider,
      Provider<ConnectivityStatus> connectivityProvider, Provider<CallEngine> callsProvider) {
    return new RootViewModel_Factory(themesProvider, settingsProvider, authProvider, connectivityProvider, callsProvider);
  }

  public static RootViewModel newInstance(ThemeController themes, LocalSettings settings,
      AuthRepository auth, ConnectivityStatus connectivity, CallEngine calls) {
    return new RootViewModel(themes, settings, auth, connectivity, calls);
  }
}
