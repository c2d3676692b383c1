/*
 * Builds a ProfileViewModel from six dependencies: the auth repository, the AvatarUploader, the
 * ThemeSelector, HomeTabs, the ThemeController and a coroutine scope. create() stores the six
 * providers, get() resolves all of them in constructor order on each call, and newInstance calls
 * the constructor with the results. The view model itself is unscoped, so every get() returns a
 * new one, and any shared state lives in the dependencies it receives.
 */
package ru.garsario.garsario.feature.profile.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.theme.ThemeController;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.profile.data.AvatarUploader;
import ru.garsario.garsario.feature.shell.HomeTabs;
import ru.garsario.garsario.feature.themes.data.ThemeSelector;

/**
 * The only qualifier marks the CoroutineScope as the ApplicationScope binding; the other five
 * dependencies are unqualified.
 */
@ScopeMetadata
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<AvatarUploader> avatarsProvider;

  private final Provider<ThemeSelector> themeSelectorProvider;

  private final Provider<HomeTabs> homeTabsProvider;

  /**
   * ThemeSelector and ThemeController are both injected; they are separate types with separate
   * bindings.
   */
  private final Provider<ThemeController> themesProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  private ProfileViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<AvatarUploader> avatarsProvider, Provider<ThemeSelector> themeSelectorProvider,
      Provider<HomeTabs> homeTabsProvider, Provider<ThemeController> themesProvider,
      Provider<CoroutineScope> appScopeProvider) {
    this.authProvider = authProvider;
    this.avatarsProvider = avatarsProvider;
    this.themeSelectorProvider = themeSelectorProvider;
    this.homeTabsProvider = homeTabsProvider;
    this.themesProvider = themesProvider;
    this.appScopeProvider = appScopeProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Java evaluates the six get() calls left to right, so a provider that throws stops
    // construction before the later dependencies are resolved.
    return newInstance(authProvider.get(), avatarsProvider.get(), themeSelectorProvider.get(), homeTabsProvider.get(), themesProvider.get(), appScopeProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<AvatarUploader> avatarsProvider, Provider<ThemeSelector> themeSelectorProvider,
      Provider<HomeTabs> homeTabsProvider, Provider<ThemeController> themesProvider,
      Provider<CoroutineScope> appScopeProvider) {
    return new ProfileViewModel_Factory(authProvider, avatarsProvider, themeSelectorProvider, homeTabsProvider, themesProvider, appScopeProvider);
  }

  public static ProfileViewModel newInstance(AuthRepository auth, AvatarUploader avatars,
      ThemeSelector themeSelector, HomeTabs homeTabs, ThemeController themes,
      CoroutineScope appScope) {
    return new ProfileViewModel(auth, avatars, themeSelector, homeTabs, themes, appScope);
  }
}
