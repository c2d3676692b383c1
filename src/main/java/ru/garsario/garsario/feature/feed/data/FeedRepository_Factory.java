/*
 * Builds FeedRepository objects from seven dependencies, each held behind its own provider. get()
 * asks every provider for a value and passes the values to newInstance, which calls the
 * FeedRepository constructor directly. The constructor is private, so create() is the only way to
 * obtain a factory. The class caches nothing, so each get() makes a fresh round of provider calls
 * and yields a new repository.
 */
package ru.garsario.garsario.feature.feed.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.runtime.ResumableUploader;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FeedRepository_Factory implements Factory<FeedRepository> {
  private final Provider<FeedApi> apiProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private final Provider<ResumableUploader> resumableProvider;

  private final Provider<TokenStorage> tokensProvider;

  // The seven providers are stored unchanged and none is called until get().
  private FeedRepository_Factory(Provider<FeedApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider,
      Provider<ResumableUploader> resumableProvider, Provider<TokenStorage> tokensProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
    this.authProvider = authProvider;
    this.scopeProvider = scopeProvider;
    this.diskProvider = diskProvider;
    this.resumableProvider = resumableProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public FeedRepository get() {
    // Java evaluates arguments left to right, so the providers are queried in
    // constructor-parameter order: api, socket, auth, scope, disk, resumable, tokens. If one
    // throws, the providers after it are not called and no repository is built.
    return newInstance(apiProvider.get(), socketProvider.get(), authProvider.get(), scopeProvider.get(), diskProvider.get(), resumableProvider.get(), tokensProvider.get());
  }

  public static FeedRepository_Factory create(Provider<FeedApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider,
      Provider<ResumableUploader> resumableProvider, Provider<TokenStorage> tokensProvider) {
    return new FeedRepository_Factory(apiProvider, socketProvider, authProvider, scopeProvider, diskProvider, resumableProvider, tokensProvider);
  }

  // Lets code that already holds all seven values build a FeedRepository without a factory or
  // providers. The argument order must match the FeedRepository constructor.
  public static FeedRepository newInstance(FeedApi api, SocketService socket, AuthRepository auth,
      CoroutineScope scope, JsonDiskCache disk, ResumableUploader resumable, TokenStorage tokens) {
    return new FeedRepository(api, socket, auth, scope, disk, resumable, tokens);
  }
}
