/*
 * Creates EventsRepository instances from five dependencies: the EventsApi, a SocketService, an
 * AuthRepository, a CoroutineScope and a JsonDiskCache. The factory holds only providers, and
 * get() resolves all five at call time before passing them to newInstance, which calls the
 * constructor in the same order. The provider fields are final and set once in the private
 * constructor, so create() is the only way to obtain a factory.
 */
package ru.garsario.garsario.feature.events.data;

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
 * Scope and qualifier appear here only as metadata. This class keeps no reference to the
 * repositories it builds, so every get() returns a new one.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class EventsRepository_Factory implements Factory<EventsRepository> {
  private final Provider<EventsApi> apiProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private EventsRepository_Factory(Provider<EventsApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
    this.authProvider = authProvider;
    this.scopeProvider = scopeProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public EventsRepository get() {
    // Dependencies are requested in argument order, the api first and the disk cache last,
    // matching the parameter order of newInstance and of the EventsRepository constructor.
    return newInstance(apiProvider.get(), socketProvider.get(), authProvider.get(),
        scopeProvider.get(), diskProvider.get());
  }

  public static EventsRepository_Factory create(Provider<EventsApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider) {
    return new EventsRepository_Factory(apiProvider, socketProvider, authProvider, scopeProvider, diskProvider);
  }

  public static EventsRepository newInstance(EventsApi api, SocketService socket,
      AuthRepository auth, CoroutineScope scope, JsonDiskCache disk) {
    return new EventsRepository(api, socket, auth, scope, disk);
  }
}
