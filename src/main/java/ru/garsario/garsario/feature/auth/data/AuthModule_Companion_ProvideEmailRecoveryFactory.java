/*
 * Dagger factory that builds EmailRecoveryApi from a Retrofit provider by delegating to
 * AuthModule.Companion.provideEmailRecovery. create wraps the provider in a new factory. get
 * resolves Retrofit and asks the module for an API on every call. The static provideEmailRecovery
 * rejects a null result.
 */
package ru.garsario.garsario.feature.auth.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.Retrofit;

/**
 * Supplies EmailRecoveryApi from the shared Retrofit. The scope is recorded only; get() itself
 * never caches.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AuthModule_Companion_ProvideEmailRecoveryFactory implements Factory<EmailRecoveryApi> {
  private final Provider<Retrofit> retrofitProvider;

  // The constructor is private, so instances come only from create.
  private AuthModule_Companion_ProvideEmailRecoveryFactory(
      Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public EmailRecoveryApi get() {
    // Retrofit is fetched at call time, so its binding must be available whenever this factory's
    // get() runs.
    return provideEmailRecovery(retrofitProvider.get());
  }

  public static AuthModule_Companion_ProvideEmailRecoveryFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new AuthModule_Companion_ProvideEmailRecoveryFactory(retrofitProvider);
  }

  public static EmailRecoveryApi provideEmailRecovery(Retrofit retrofit) {
    // Rejects a null from the companion provider method with NullPointerException.
    return Preconditions.checkNotNullFromProvides(AuthModule.Companion.provideEmailRecovery(retrofit));
  }
}
