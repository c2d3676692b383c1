/*
 * Builds an AnnouncementsRepository from an announcements API and a JSON disk cache, each drawn
 * from its own provider. get() resolves both providers at call time and passes them to
 * newInstance, which only calls the constructor. The constructor is private, so create() is the
 * way to wire a factory with the two providers.
 */
package ru.garsario.garsario.feature.announcements.data;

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
public final class AnnouncementsRepository_Factory implements Factory<AnnouncementsRepository> {
  private final Provider<AnnouncementsApi> apiProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private AnnouncementsRepository_Factory(Provider<AnnouncementsApi> apiProvider,
      Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public AnnouncementsRepository get() {
    // Each call resolves both providers and constructs a new repository, because this class holds
    // no instance of its own.
    return newInstance(apiProvider.get(), diskProvider.get());
  }

  public static AnnouncementsRepository_Factory create(Provider<AnnouncementsApi> apiProvider,
      Provider<JsonDiskCache> diskProvider) {
    return new AnnouncementsRepository_Factory(apiProvider, diskProvider);
  }

  public static AnnouncementsRepository newInstance(AnnouncementsApi api, JsonDiskCache disk) {
    return new AnnouncementsRepository(api, disk);
  }
}
