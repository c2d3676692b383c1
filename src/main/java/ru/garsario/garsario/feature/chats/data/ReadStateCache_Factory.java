/*
 * Builds ReadStateCache objects from a token store, an auth repository and a visibility source.
 * get() resolves the token and visibility providers at once but passes the auth provider itself,
 * so the cache decides when to fetch AuthRepository.
 */
package ru.garsario.garsario.feature.chats.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.push.TargetVisibility;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ReadStateCache_Factory implements Factory<ReadStateCache> {
  private final Provider<TokenStorage> tokensProvider;

  // Never resolved in get(). The provider object is passed on as is, and each get() the cache
  // makes on it goes back to this provider.
  private final Provider<AuthRepository> authProvider;

  private final Provider<TargetVisibility> visibilityProvider;

  private ReadStateCache_Factory(Provider<TokenStorage> tokensProvider,
      Provider<AuthRepository> authProvider, Provider<TargetVisibility> visibilityProvider) {
    this.tokensProvider = tokensProvider;
    this.authProvider = authProvider;
    this.visibilityProvider = visibilityProvider;
  }

  @Override
  public ReadStateCache get() {
    return newInstance(tokensProvider.get(), authProvider, visibilityProvider.get());
  }

  public static ReadStateCache_Factory create(Provider<TokenStorage> tokensProvider,
      Provider<AuthRepository> authProvider, Provider<TargetVisibility> visibilityProvider) {
    return new ReadStateCache_Factory(tokensProvider, authProvider, visibilityProvider);
  }

  // The auth parameter is typed as javax.inject.Provider, a type that the dagger.internal.Provider
  // passed from get() satisfies.
  public static ReadStateCache newInstance(TokenStorage tokens,
      javax.inject.Provider<AuthRepository> auth, TargetVisibility visibility) {
    return new ReadStateCache(tokens, auth, visibility);
  }
}
