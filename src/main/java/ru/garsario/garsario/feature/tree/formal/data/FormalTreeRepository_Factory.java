/*
 * Builds FormalTreeRepository from a FormalTreeApi, the socket service, a coroutine scope and a
 * JsonDiskCache. create() stores the four providers, get() pulls one value from each in
 * constructor order, and newInstance just calls the constructor. A new repository is created on
 * every get(). The Singleton scope and the ApplicationScope qualifier in the metadata are left for
 * the surrounding graph to enforce.
 */
package ru.garsario.garsario.feature.tree.formal.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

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
public final class FormalTreeRepository_Factory implements Factory<FormalTreeRepository> {
  private final Provider<FormalTreeApi> apiProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private FormalTreeRepository_Factory(Provider<FormalTreeApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<CoroutineScope> scopeProvider,
      Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
    this.scopeProvider = scopeProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public FormalTreeRepository get() {
    // The FormalTreeApi provider is read first. If it is backed by this feature's module factory,
    // the Retrofit lookup happens before the socket, scope and disk providers are touched.
    return newInstance(apiProvider.get(), socketProvider.get(), scopeProvider.get(), diskProvider.get());
  }

  public static FormalTreeRepository_Factory create(Provider<FormalTreeApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<CoroutineScope> scopeProvider,
      Provider<JsonDiskCache> diskProvider) {
    return new FormalTreeRepository_Factory(apiProvider, socketProvider, scopeProvider, diskProvider);
  }

  public static FormalTreeRepository newInstance(FormalTreeApi api, SocketService socket,
      CoroutineScope scope, JsonDiskCache disk) {
    return new FormalTreeRepository(api, socket, scope, disk);
  }
}
