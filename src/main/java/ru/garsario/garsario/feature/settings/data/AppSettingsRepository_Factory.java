package ru.garsario.garsario.feature.settings.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.cache.JsonDiskCache;

/**
 * The Singleton scope is only metadata here. The get method still constructs a new repository on
 * every call, so any sharing depends on how the component wraps this factory.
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
public final class AppSettingsRepository_Factory implements Factory<AppSettingsRepository> {
  private final Provider<SettingsApi> apiProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private AppSettingsRepository_Factory(Provider<SettingsApi> apiProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.scopeProvider = scopeProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public AppSettingsRepository get() {
    // The API, the scope and the disk cache are requested in that order on each call.
    return newInstance(apiProvider.get(), scopeProvider.get(), diskProvider.get());
  }

  public static AppSettingsRepository_Factory create(Provider<SettingsApi> apiProvider,
      Provider<CoroutineScope> scopeProvider, Provider<JsonDiskCache> diskProvider) {
    return new AppSettingsRepository_Factory(apiProvider, scopeProvider, diskProvider);
  }

  public static AppSettingsRepository newInstance(SettingsApi api, CoroutineScope scope,
      JsonDiskCache disk) {
    return new AppSettingsRepository(api, scope, disk);
  }
}
