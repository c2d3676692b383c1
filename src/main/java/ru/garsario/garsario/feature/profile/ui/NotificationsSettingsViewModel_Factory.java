/*
 * Builds a NotificationsSettingsViewModel from the auth and users repositories. On each get() call
 * it resolves both providers in constructor order and passes them to newInstance.
 */
package ru.garsario.garsario.feature.profile.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.users.data.UsersRepository;

/**
 * There is no scope and no qualifier, so every get() produces a separate view model, and the two
 * repositories come from their plain bindings.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class NotificationsSettingsViewModel_Factory implements Factory<NotificationsSettingsViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<UsersRepository> usersProvider;

  private NotificationsSettingsViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider) {
    this.authProvider = authProvider;
    this.usersProvider = usersProvider;
  }

  @Override
  public NotificationsSettingsViewModel get() {
    return newInstance(authProvider.get(), usersProvider.get());
  }

  /**
   * create() only stores the providers, and nothing is resolved until get() is called. This lets
   * the component build the factory before the repositories themselves exist.
   */
  public static NotificationsSettingsViewModel_Factory create(
      Provider<AuthRepository> authProvider, Provider<UsersRepository> usersProvider) {
    return new NotificationsSettingsViewModel_Factory(authProvider, usersProvider);
  }

  public static NotificationsSettingsViewModel newInstance(AuthRepository auth,
      UsersRepository users) {
    return new NotificationsSettingsViewModel(auth, users);
  }
}
