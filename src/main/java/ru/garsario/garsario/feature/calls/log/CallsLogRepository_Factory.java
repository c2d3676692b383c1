/*
 * Creates CallsLogRepository objects from an API, a coroutine scope and a JSON disk cache. Each is
 * stored as a provider at create and resolved on every get before newInstance calls the repository
 * constructor. Each get builds a new repository, and the Singleton scope and ApplicationScope
 * qualifier appear here only as metadata.
 */
package ru.garsario.garsario.feature.calls.log;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.cache.JsonDiskCache;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
public final class CallsLogRepository_Factory implements Factory<CallsLogRepository> {
  private final Provider<CallsLogApi> apiProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private CallsLogRepository_Factory(Provider<CallsLogApi> apiProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.scopeProvider = scopeProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public CallsLogRepository get() {
    // The three values are resolved left to right and must match the constructor order: api,
    // scope, disk cache.
    return newInstance(apiProvider.get(), scopeProvider.get(), diskProvider.get());
  }

  public static CallsLogRepository_Factory create(Provider<CallsLogApi> apiProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider) {
    return new CallsLogRepository_Factory(apiProvider, scopeProvider, diskProvider);
  }

  public static CallsLogRepository newInstance(CallsLogApi api, CoroutineScope scope,
      JsonDiskCache disk) {
    // Static path that bypasses the providers, for callers that already hold the API, scope and
    // cache.
    return new CallsLogRepository(api, scope, disk);
  }
}
