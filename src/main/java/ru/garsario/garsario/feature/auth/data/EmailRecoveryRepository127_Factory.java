package ru.garsario.garsario.feature.auth.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * There is no scope, so every get() creates a new EmailRecoveryRepository127 even though its API
 * binding is Singleton-scoped.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class EmailRecoveryRepository127_Factory implements Factory<EmailRecoveryRepository127> {
  private final Provider<EmailRecoveryApi127> apiProvider;

  private final Provider<AuthRepository> authProvider;

  private EmailRecoveryRepository127_Factory(Provider<EmailRecoveryApi127> apiProvider,
      Provider<AuthRepository> authProvider) {
    this.apiProvider = apiProvider;
    this.authProvider = authProvider;
  }

  @Override
  public EmailRecoveryRepository127 get() {
    // A fresh repository is built per call, so state kept in it is not shared between injection
    // sites.
    return newInstance(apiProvider.get(), authProvider.get());
  }

  public static EmailRecoveryRepository127_Factory create(Provider<EmailRecoveryApi127> apiProvider,
      Provider<AuthRepository> authProvider) {
    return new EmailRecoveryRepository127_Factory(apiProvider, authProvider);
  }

  // Argument order must match the EmailRecoveryRepository127 constructor: api, then auth.
  public static EmailRecoveryRepository127 newInstance(EmailRecoveryApi127 api,
      AuthRepository auth) {
    return new EmailRecoveryRepository127(api, auth);
  }
}
