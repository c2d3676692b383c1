/*
 * Dagger factory that builds an EmailRecoveryRepository by taking one EmailRecoveryApi and one
 * AuthRepository from its providers on each get(). create stores the providers, and newInstance
 * does the construction; newInstance can also be called directly with ready instances.
 */
package ru.garsario.garsario.feature.auth.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * There is no scope, so every get() creates a new EmailRecoveryRepository even though its API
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
public final class EmailRecoveryRepository_Factory implements Factory<EmailRecoveryRepository> {
  // Providers are resolved at each get(), not when the factory is created.
  private final Provider<EmailRecoveryApi> apiProvider;

  private final Provider<AuthRepository> authProvider;

  // Private, so instances come only through create.
  private EmailRecoveryRepository_Factory(Provider<EmailRecoveryApi> apiProvider,
      Provider<AuthRepository> authProvider) {
    this.apiProvider = apiProvider;
    this.authProvider = authProvider;
  }

  @Override
  public EmailRecoveryRepository get() {
    // A fresh repository is built per call, so state kept in it is not shared between injection
    // sites.
    return newInstance(apiProvider.get(), authProvider.get());
  }

  public static EmailRecoveryRepository_Factory create(Provider<EmailRecoveryApi> apiProvider,
      Provider<AuthRepository> authProvider) {
    return new EmailRecoveryRepository_Factory(apiProvider, authProvider);
  }

  // Argument order must match the EmailRecoveryRepository constructor: api, then auth.
  public static EmailRecoveryRepository newInstance(EmailRecoveryApi api,
      AuthRepository auth) {
    // Skips the providers entirely; callers supply dependencies that are already resolved.
    return new EmailRecoveryRepository(api, auth);
  }
}
