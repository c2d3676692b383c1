/*
 * Builds a TokenRefresher from token storage, session events, a bare OkHttpClient and the API
 * prefix string. create() stores one Provider for each input, and get() resolves them in that
 * order and passes them straight to the constructor. The @Named qualifier in the metadata means at
 * least one of these inputs is a qualified binding, so the Providers must come from the matching
 * named bindings.
 */
package ru.garsario.garsario.core.api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import okhttp3.OkHttpClient;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TokenRefresher_Factory implements Factory<TokenRefresher> {
  private final Provider<TokenStorage> tokensProvider;

  private final Provider<SessionEvents> sessionProvider;

  // The client and prefix are typed only as OkHttpClient and String, so the qualifier, not the
  // type, decides which binding is wired in here.
  private final Provider<OkHttpClient> bareProvider;

  private final Provider<String> apiPrefixProvider;

  private TokenRefresher_Factory(Provider<TokenStorage> tokensProvider,
      Provider<SessionEvents> sessionProvider, Provider<OkHttpClient> bareProvider,
      Provider<String> apiPrefixProvider) {
    this.tokensProvider = tokensProvider;
    this.sessionProvider = sessionProvider;
    this.bareProvider = bareProvider;
    this.apiPrefixProvider = apiPrefixProvider;
  }

  @Override
  public TokenRefresher get() {
    return newInstance(tokensProvider.get(), sessionProvider.get(), bareProvider.get(), apiPrefixProvider.get());
  }

  public static TokenRefresher_Factory create(Provider<TokenStorage> tokensProvider,
      Provider<SessionEvents> sessionProvider, Provider<OkHttpClient> bareProvider,
      Provider<String> apiPrefixProvider) {
    return new TokenRefresher_Factory(tokensProvider, sessionProvider, bareProvider, apiPrefixProvider);
  }

  public static TokenRefresher newInstance(TokenStorage tokens, SessionEvents session,
      OkHttpClient bare, String apiPrefix) {
    // Constructs the refresher directly from the given objects, with no null check of its own.
    return new TokenRefresher(tokens, session, bare, apiPrefix);
  }
}
