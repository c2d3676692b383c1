/*
 * Builds a FamiliesRepository from five dependencies: the families API, the socket service, a
 * coroutine scope, the JSON disk cache and token storage. get() pulls one value from each provider
 * in that order and passes them to newInstance, which calls the constructor directly. This class
 * keeps no instance, so every get() returns a new repository even though a Singleton scope is
 * recorded.
 */
package ru.garsario.garsario.feature.families.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.core.realtime.SocketService;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FamiliesRepository_Factory implements Factory<FamiliesRepository> {
  private final Provider<FamiliesApi> apiProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private final Provider<TokenStorage> tokensProvider;

  private FamiliesRepository_Factory(Provider<FamiliesApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<CoroutineScope> scopeProvider,
      Provider<JsonDiskCache> diskProvider, Provider<TokenStorage> tokensProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
    this.scopeProvider = scopeProvider;
    this.diskProvider = diskProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public FamiliesRepository get() {
    // Java evaluates these arguments left to right, so the API provider is asked first and the
    // token provider last. If one of them throws, the rest are never called and no repository is
    // built.
    return newInstance(apiProvider.get(), socketProvider.get(), scopeProvider.get(), diskProvider.get(), tokensProvider.get());
  }

  public static FamiliesRepository_Factory create(Provider<FamiliesApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<CoroutineScope> scopeProvider,
      Provider<JsonDiskCache> diskProvider, Provider<TokenStorage> tokensProvider) {
    return new FamiliesRepository_Factory(apiProvider, socketProvider, scopeProvider, diskProvider, tokensProvider);
  }

  public static FamiliesRepository newInstance(FamiliesApi api, SocketService socket,
      CoroutineScope scope, JsonDiskCache disk, TokenStorage tokens) {
    return new FamiliesRepository(api, socket, scope, disk, tokens);
  }
}
