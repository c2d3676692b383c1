/*
 * Supplies PrivacySettingsViewModel instances with two dependencies, an AuthRepository and a
 * UsersRepository. Both are fetched from their providers at get() time and handed to the
 * constructor through newInstance.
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
 * The scope metadata is empty, so the factory never reuses a view model and each get() call
 * allocates a new one.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class PrivacySettingsViewModel_Factory implements Factory<PrivacySettingsViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<UsersRepository> usersProvider;

  private PrivacySettingsViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider) {
    this.authProvider = authProvider;
    this.usersProvider = usersProvider;
  }

  @Override
  public PrivacySettingsViewModel get() {
    return newInstance(authProvider.get(), usersProvider.get());
  }

  public static PrivacySettingsViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider) {
    return new PrivacySettingsViewModel_Factory(authProvider, usersProvider);
  }

  /**
   * newInstance takes plain objects, so code that already holds the repositories can build the
   * view model without wrapping them in providers.
   */
  public static PrivacySettingsViewModel newInstance(AuthRepository auth, UsersRepository users) {
    return new PrivacySettingsViewModel(auth, users);
  }
}
