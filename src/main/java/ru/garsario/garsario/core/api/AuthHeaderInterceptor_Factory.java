/*
 * Builds an AuthHeaderInterceptor from a TokenStorage. create() wraps the storage Provider, and
 * every get() resolves it and constructs a new interceptor.
 */
package ru.garsario.garsario.core.api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AuthHeaderInterceptor_Factory implements Factory<AuthHeaderInterceptor> {
  // Held unresolved, so the TokenStorage is looked up only when an interceptor is requested.
  private final Provider<TokenStorage> tokensProvider;

  private AuthHeaderInterceptor_Factory(Provider<TokenStorage> tokensProvider) {
    this.tokensProvider = tokensProvider;
  }

  @Override
  public AuthHeaderInterceptor get() {
    return newInstance(tokensProvider.get());
  }

  public static AuthHeaderInterceptor_Factory create(Provider<TokenStorage> tokensProvider) {
    return new AuthHeaderInterceptor_Factory(tokensProvider);
  }

  // Lets a caller that already holds a TokenStorage construct the interceptor directly, without
  // going through a Provider.
  public static AuthHeaderInterceptor newInstance(TokenStorage tokens) {
    return new AuthHeaderInterceptor(tokens);
  }
}
