/*
 * Assembles a ClientVersionReporter from five dependencies: the auth repository, app visibility,
 * token storage, an OkHttp client and a coroutine scope. The factory stores only the providers.
 * Each get() resolves all five again and passes them by position to newInstance(), which invokes
 * the constructor. The metadata lists the Named and ApplicationScope qualifiers, which mark some
 * of these dependencies as bound under qualified keys rather than by type alone.
 */
package ru.garsario.garsario.core.update;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.push.AppVisibility;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({
    "javax.inject.Named",
    "ru.garsario.garsario.core.di.ApplicationScope"
})
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ClientVersionReporter_Factory implements Factory<ClientVersionReporter> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<AppVisibility> visibilityProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<OkHttpClient> httpProvider;

  private final Provider<CoroutineScope> scopeProvider;

  // Private, so factories come only from create(), and the five providers are held unchanged for
  // the life of the factory.
  private ClientVersionReporter_Factory(Provider<AuthRepository> authProvider,
      Provider<AppVisibility> visibilityProvider, Provider<TokenStorage> tokensProvider,
      Provider<OkHttpClient> httpProvider, Provider<CoroutineScope> scopeProvider) {
    this.authProvider = authProvider;
    this.visibilityProvider = visibilityProvider;
    this.tokensProvider = tokensProvider;
    this.httpProvider = httpProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ClientVersionReporter get() {
    // Providers are queried in parameter order, auth first and scope last, and an exception from
    // any of them propagates before the constructor runs.
    return newInstance(authProvider.get(), visibilityProvider.get(), tokensProvider.get(), httpProvider.get(), scopeProvider.get());
  }

  public static ClientVersionReporter_Factory create(Provider<AuthRepository> authProvider,
      Provider<AppVisibility> visibilityProvider, Provider<TokenStorage> tokensProvider,
      Provider<OkHttpClient> httpProvider, Provider<CoroutineScope> scopeProvider) {
    return new ClientVersionReporter_Factory(authProvider, visibilityProvider, tokensProvider, httpProvider, scopeProvider);
  }

  // Lets code that already holds all five values build the reporter without providers, and the
  // arguments reach the constructor in this same order.
  public static ClientVersionReporter newInstance(AuthRepository auth, AppVisibility visibility,
      TokenStorage tokens, OkHttpClient http, CoroutineScope scope) {
    return new ClientVersionReporter(auth, visibility, tokens, http, scope);
  }
}
