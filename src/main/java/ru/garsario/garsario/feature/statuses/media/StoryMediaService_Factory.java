/*
 * Builds StoryMediaService from six providers for dependency injection. create() wraps the
 * providers, and get() pulls one value from each and passes them to newInstance(), which calls the
 * constructor in the same order. get() builds a new instance on every call. The Singleton scope
 * appears here only as ScopeMetadata, so any reuse depends on whatever holds this factory.
 */
package ru.garsario.garsario.feature.statuses.media;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

import ru.garsario.garsario.core.api.TokenRefresher;
import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.statuses.data.StatusesRepository;

/**
 * Named and ApplicationScope qualifiers are recorded for constructor parameters. Their providers
 * must come from bindings declared with the same qualifiers, not from unqualified bindings of the
 * same type.
 */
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
    "KotlinInternalInJava",
    "cast"
})
public final class StoryMediaService_Factory implements Factory<StoryMediaService> {
  // Supplies the client qualified as bare. StoryMediaService rebuilds that client with its own
  // redirect, retry, cache and timeout settings.
  private final Provider<OkHttpClient> bareProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<TokenRefresher> refresherProvider;

  private final Provider<StatusesRepository> repositoryProvider;

  // Must supply the application-scoped CoroutineScope. The service launches owner retirement,
  // lease release and maintenance jobs on it, and those jobs outlive the calls that start them.
  private final Provider<CoroutineScope> scopeProvider;

  // Storing providers instead of values defers obtaining the HTTP client, token storage, auth
  // repository, refresher, statuses repository and scope until get() runs.
  private StoryMediaService_Factory(Provider<OkHttpClient> bareProvider,
      Provider<TokenStorage> tokensProvider, Provider<AuthRepository> authProvider,
      Provider<TokenRefresher> refresherProvider, Provider<StatusesRepository> repositoryProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.bareProvider = bareProvider;
    this.tokensProvider = tokensProvider;
    this.authProvider = authProvider;
    this.refresherProvider = refresherProvider;
    this.repositoryProvider = repositoryProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public StoryMediaService get() {
    // Six providers are called once each, in parameter order. All types differ, so swapped
    // arguments fail to compile.
    return newInstance(bareProvider.get(), tokensProvider.get(), authProvider.get(), refresherProvider.get(), repositoryProvider.get(), scopeProvider.get());
  }

  // Factory instances come only from create(), because the constructor is private.
  public static StoryMediaService_Factory create(Provider<OkHttpClient> bareProvider,
      Provider<TokenStorage> tokensProvider, Provider<AuthRepository> authProvider,
      Provider<TokenRefresher> refresherProvider, Provider<StatusesRepository> repositoryProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new StoryMediaService_Factory(bareProvider, tokensProvider, authProvider, refresherProvider, repositoryProvider, scopeProvider);
  }

  // Lets a caller build the service directly from values, without providers.
  public static StoryMediaService newInstance(OkHttpClient bare,
      TokenStorage tokens, AuthRepository auth, TokenRefresher refresher,
      StatusesRepository repository, CoroutineScope scope) {
    return new StoryMediaService(bare, tokens, auth, refresher, repository, scope);
  }
}
