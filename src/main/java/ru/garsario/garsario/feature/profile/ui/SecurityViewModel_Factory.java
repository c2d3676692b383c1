/*
 * Builds a SecurityViewModel from the auth repository, the users repository and the
 * ApplicationScope-qualified coroutine scope. get() resolves the three providers in constructor
 * order and passes them to newInstance. create() only captures the providers, so the dependencies
 * are not fetched until the first get().
 */
package ru.garsario.garsario.feature.profile.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.users.data.UsersRepository;

/**
 * The ApplicationScope qualifier applies only to the CoroutineScope parameter. The empty scope
 * metadata means the view model itself is rebuilt on each get().
 */
@ScopeMetadata
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
public final class SecurityViewModel_Factory implements Factory<SecurityViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  private SecurityViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<CoroutineScope> appScopeProvider) {
    this.authProvider = authProvider;
    this.usersProvider = usersProvider;
    this.appScopeProvider = appScopeProvider;
  }

  @Override
  public SecurityViewModel get() {
    return newInstance(authProvider.get(), usersProvider.get(), appScopeProvider.get());
  }

  public static SecurityViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<CoroutineScope> appScopeProvider) {
    return new SecurityViewModel_Factory(authProvider, usersProvider, appScopeProvider);
  }

  public static SecurityViewModel newInstance(AuthRepository auth, UsersRepository users,
      CoroutineScope appScope) {
    return new SecurityViewModel(auth, users, appScope);
  }
}
