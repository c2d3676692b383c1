/*
 * Builds ThemeRepository objects for Dagger: get() takes a ThemesApi, a ThemeController and a
 * JsonDiskCache from their providers and passes them to the constructor through newInstance. The
 * factory keeps no instance of its own, so every get() call constructs a new repository. Any
 * Singleton reuse named in the scope metadata has to be enforced by whatever holds this factory.
 */
package ru.garsario.garsario.feature.themes.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.core.theme.ThemeController;

@ScopeMetadata(
    value = "javax.inject.Singleton"
)
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ThemeRepository_Factory implements Factory<ThemeRepository> {
  private final Provider<ThemesApi> apiProvider;

  private final Provider<ThemeController> themesProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private ThemeRepository_Factory(Provider<ThemesApi> apiProvider,
      Provider<ThemeController> themesProvider, Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.themesProvider = themesProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public ThemeRepository get() {
    // Providers are asked for their values left to right in constructor order, so the API provider
    // is resolved before the controller and the disk cache.
    return newInstance(apiProvider.get(), themesProvider.get(), diskProvider.get());
  }

  public static ThemeRepository_Factory create(Provider<ThemesApi> apiProvider,
      Provider<ThemeController> themesProvider, Provider<JsonDiskCache> diskProvider) {
    return new ThemeRepository_Factory(apiProvider, themesProvider, diskProvider);
  }

  public static ThemeRepository newInstance(ThemesApi api, ThemeController themes,
      JsonDiskCache disk) {
    return new ThemeRepository(api, themes, disk);
  }
}
