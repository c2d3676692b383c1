/*
 * Builds PollsRepository objects from five providers: the polls API, the socket service, the auth
 * repository, a coroutine scope and the JSON disk cache. create only stores the providers. get
 * resolves all five in constructor order and passes them to newInstance, which calls the
 * repository constructor. No repository is kept here, so repeated get calls construct separate
 * repositories, each holding whatever instances the providers return.
 */
package ru.garsario.garsario.feature.voting.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

/**
 * Both metadata annotations only record the singleton scope and the application-scope qualifier;
 * no code in this class reads them or caches a result.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class PollsRepository_Factory implements Factory<PollsRepository> {
  private final Provider<PollsApi> apiProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private PollsRepository_Factory(Provider<PollsApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
    this.authProvider = authProvider;
    this.scopeProvider = scopeProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public PollsRepository get() {
    // The arguments are evaluated left to right: API, socket, auth, scope, disk. If one provider
    // throws, the providers after it are never called.
    return newInstance(apiProvider.get(), socketProvider.get(), authProvider.get(),
        scopeProvider.get(), diskProvider.get());
  }

  public static PollsRepository_Factory create(Provider<PollsApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider) {
    return new PollsRepository_Factory(apiProvider, socketProvider, authProvider, scopeProvider, diskProvider);
  }

  public static PollsRepository newInstance(PollsApi api, SocketService socket,
      AuthRepository auth, CoroutineScope scope, JsonDiskCache disk) {
    return new PollsRepository(api, socket, auth, scope, disk);
  }
}
