/*
 * Builds a ReadsRepository from a ReadsApi and a JsonDiskCache: get() resolves both providers, the
 * api first, then passes them to newInstance, which calls the constructor directly, while create()
 * only wraps the providers and resolves nothing.
 */
package ru.garsario.garsario.feature.reads.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.cache.JsonDiskCache;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ReadsRepository_Factory implements Factory<ReadsRepository> {
  private final Provider<ReadsApi> apiProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private ReadsRepository_Factory(Provider<ReadsApi> apiProvider,
      Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public ReadsRepository get() {
    // Every call constructs a fresh repository, so sharing one instance, as the singleton scope
    // above asks, depends on whoever holds this factory caching its output.
    return newInstance(apiProvider.get(), diskProvider.get());
  }

  public static ReadsRepository_Factory create(Provider<ReadsApi> apiProvider,
      Provider<JsonDiskCache> diskProvider) {
    return new ReadsRepository_Factory(apiProvider, diskProvider);
  }

  public static ReadsRepository newInstance(ReadsApi api, JsonDiskCache disk) {
    return new ReadsRepository(api, disk);
  }
}
