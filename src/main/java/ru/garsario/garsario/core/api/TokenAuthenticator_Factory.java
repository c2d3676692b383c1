/*
 * Dagger Factory that builds a TokenAuthenticator from a TokenRefresher provider. The provider is
 * stored rather than resolved, so a refresher is fetched on each get call and not earlier.
 * newInstance lets a caller pass a refresher directly. Unlike the parameterless factories, there
 * is no shared factory instance here: each create call makes a new one.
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
public final class TokenAuthenticator_Factory implements Factory<TokenAuthenticator> {
  private final Provider<TokenRefresher> refresherProvider;

  private TokenAuthenticator_Factory(Provider<TokenRefresher> refresherProvider) {
    this.refresherProvider = refresherProvider;
  }

  @Override
  public TokenAuthenticator get() {
    return newInstance(refresherProvider.get());
  }

  public static TokenAuthenticator_Factory create(Provider<TokenRefresher> refresherProvider) {
    return new TokenAuthenticator_Factory(refresherProvider);
  }

  public static TokenAuthenticator newInstance(TokenRefresher refresher) {
    return new TokenAuthenticator(refresher);
  }
}
