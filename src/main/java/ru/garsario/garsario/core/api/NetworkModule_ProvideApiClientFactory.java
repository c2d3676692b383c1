/*
 * Produces the OkHttpClient used for API calls by passing four inputs to
 * NetworkModule.provideApiClient: a bare client, the auth header interceptor, the token
 * authenticator and a diagnostics interceptor. create() keeps a Provider for each input. get()
 * resolves them in that order, calls provideApiClient and null-checks the result before returning
 * it. The binding carries a @Named qualifier, which keeps it apart from the other OkHttpClient
 * bindings.
 */
package ru.garsario.garsario.core.api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import okhttp3.OkHttpClient;

import ru.garsario.garsario.core.runtime.DiagnosticsInterceptor;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NetworkModule_ProvideApiClientFactory implements Factory<OkHttpClient> {
  // All four Providers are resolved again on each get(), and the factory keeps no client of its
  // own.
  private final Provider<OkHttpClient> bareProvider;

  private final Provider<AuthHeaderInterceptor> authHeaderProvider;

  private final Provider<TokenAuthenticator> authenticatorProvider;

  private final Provider<DiagnosticsInterceptor> diagnosticsProvider;

  private NetworkModule_ProvideApiClientFactory(Provider<OkHttpClient> bareProvider,
      Provider<AuthHeaderInterceptor> authHeaderProvider,
      Provider<TokenAuthenticator> authenticatorProvider,
      Provider<DiagnosticsInterceptor> diagnosticsProvider) {
    this.bareProvider = bareProvider;
    this.authHeaderProvider = authHeaderProvider;
    this.authenticatorProvider = authenticatorProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  @Override
  public OkHttpClient get() {
    // Each call asks the module for a client again, so any reuse of one client comes from caching
    // outside this factory.
    return provideApiClient(bareProvider.get(), authHeaderProvider.get(), authenticatorProvider.get(), diagnosticsProvider.get());
  }

  public static NetworkModule_ProvideApiClientFactory create(Provider<OkHttpClient> bareProvider,
      Provider<AuthHeaderInterceptor> authHeaderProvider,
      Provider<TokenAuthenticator> authenticatorProvider,
      Provider<DiagnosticsInterceptor> diagnosticsProvider) {
    return new NetworkModule_ProvideApiClientFactory(bareProvider, authHeaderProvider, authenticatorProvider, diagnosticsProvider);
  }

  public static OkHttpClient provideApiClient(OkHttpClient bare, AuthHeaderInterceptor authHeader,
      TokenAuthenticator authenticator, DiagnosticsInterceptor diagnostics) {
    // A null from the module method throws a NullPointerException here instead of reaching the
    // code that uses the client.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideApiClient(bare, authHeader, authenticator, diagnostics));
  }
}
