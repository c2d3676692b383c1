/*
 * Assembles a ThemeSelector from six dependencies: the theme repository and controller, the auth
 * and users repositories, local settings and a coroutine scope. create() wraps the providers once.
 * get() asks each provider for a value in constructor order and passes the values to newInstance,
 * which calls the constructor directly. No result is cached here, so having one instance per graph
 * depends on the Singleton scope being applied outside this class.
 */
package ru.garsario.garsario.feature.themes.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.core.theme.ThemeController;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.users.data.UsersRepository;

/**
 * Besides the Singleton scope, the metadata lists ApplicationScope as a qualifier on one of the
 * constructor's dependencies. One of the providers passed to create() must therefore come from a
 * binding that carries that qualifier, not from an unqualified binding.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ThemeSelector_Factory implements Factory<ThemeSelector> {
  private final Provider<ThemeRepository> repoProvider;

  private final Provider<ThemeController> themesProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<LocalSettings> localProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private ThemeSelector_Factory(Provider<ThemeRepository> repoProvider,
      Provider<ThemeController> themesProvider, Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<LocalSettings> localProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.repoProvider = repoProvider;
    this.themesProvider = themesProvider;
    this.authProvider = authProvider;
    this.usersProvider = usersProvider;
    this.localProvider = localProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ThemeSelector get() {
    return newInstance(repoProvider.get(), themesProvider.get(), authProvider.get(), usersProvider.get(), localProvider.get(), scopeProvider.get());
  }

  public static ThemeSelector_Factory create(Provider<ThemeRepository> repoProvider,
      Provider<ThemeController> themesProvider, Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<LocalSettings> localProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new ThemeSelector_Factory(repoProvider, themesProvider, authProvider, usersProvider, localProvider, scopeProvider);
  }

  // Skips the providers and takes dependencies that are already built, so a caller holding all six
  // objects can construct a ThemeSelector directly.
  public static ThemeSelector newInstance(ThemeRepository repo, ThemeController themes,
      AuthRepository auth, UsersRepository users, LocalSettings local, CoroutineScope scope) {
    return new ThemeSelector(repo, themes, auth, users, local, scope);
  }
}
