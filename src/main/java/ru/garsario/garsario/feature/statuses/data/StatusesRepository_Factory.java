/*
 * Builds StatusesRepository from a StatusesApi, a JsonDiskCache and a ResumableUploader. create
 * captures the three providers, and get resolves all three on each call and hands them to
 * newInstance, so every get yields a new repository holding whatever instances the providers
 * return at that moment.
 */
package ru.garsario.garsario.feature.statuses.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.core.runtime.ResumableUploader;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class StatusesRepository_Factory implements Factory<StatusesRepository> {
  // Kept as providers rather than values, so the API, cache and uploader are resolved lazily
  // inside get.
  private final Provider<StatusesApi> apiProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private final Provider<ResumableUploader> resumableProvider;

  private StatusesRepository_Factory(Provider<StatusesApi> apiProvider,
      Provider<JsonDiskCache> diskProvider, Provider<ResumableUploader> resumableProvider) {
    this.apiProvider = apiProvider;
    this.diskProvider = diskProvider;
    this.resumableProvider = resumableProvider;
  }

  @Override
  public StatusesRepository get() {
    return newInstance(apiProvider.get(), diskProvider.get(), resumableProvider.get());
  }

  public static StatusesRepository_Factory create(Provider<StatusesApi> apiProvider,
      Provider<JsonDiskCache> diskProvider, Provider<ResumableUploader> resumableProvider) {
    return new StatusesRepository_Factory(apiProvider, diskProvider, resumableProvider);
  }

  // Static entry point for passing dependencies directly, without going through providers.
  public static StatusesRepository newInstance(StatusesApi api, JsonDiskCache disk,
      ResumableUploader resumable) {
    return new StatusesRepository(api, disk, resumable);
  }
}
