/*
 * Builds AuthViewModel objects: create stores three repository providers, and each get resolves
 * them and passes the results to newInstance, which calls the constructor. Nothing is cached, so
 * every get returns a new view model.
 */
package ru.garsario.garsario.feature.auth.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.auth.data.EmailRecoveryRepository;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<AppSettingsRepository> settingsProvider;

  private final Provider<EmailRecoveryRepository> recoveryProvider;

  /**
   * Private so that callers go through create. The providers are stored unresolved and are only
   * read when get runs.
   */
  private AuthViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<AppSettingsRepository> settingsProvider,
      Provider<EmailRecoveryRepository> recoveryProvider) {
    this.authProvider = authProvider;
    this.settingsProvider = settingsProvider;
    this.recoveryProvider = recoveryProvider;
  }

  @Override
  public AuthViewModel get() {
    // The arguments must follow the constructor's order: auth, settings, then recovery repository.
    return newInstance(authProvider.get(), settingsProvider.get(), recoveryProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<AppSettingsRepository> settingsProvider,
      Provider<EmailRecoveryRepository> recoveryProvider) {
    return new AuthViewModel_Factory(authProvider, settingsProvider, recoveryProvider);
  }

  /**
   * Static entry point that skips the providers, for callers that already hold the three
   * repositories.
   */
  public static AuthViewModel newInstance(AuthRepository auth, AppSettingsRepository settings,
      EmailRecoveryRepository recovery) {
    return new AuthViewModel(auth, settings, recovery);
  }
}
