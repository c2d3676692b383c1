/*
 * Produces AutumnWallpaperViewModel objects backed by LocalSettings. create keeps the settings
 * provider. Each get resolves that provider and forwards the value to newInstance, which runs the
 * constructor.
 */
package ru.garsario.garsario.ui.wallpaper;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.storage.LocalSettings;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AutumnWallpaperViewModel_Factory implements Factory<AutumnWallpaperViewModel> {
  private final Provider<LocalSettings> localProvider;

  // The constructor is private, so the provider reaches this factory only through create and stays
  // unresolved until get.
  private AutumnWallpaperViewModel_Factory(Provider<LocalSettings> localProvider) {
    this.localProvider = localProvider;
  }

  @Override
  public AutumnWallpaperViewModel get() {
    // A new view model is built on every call, using whatever LocalSettings the provider returns
    // at that moment.
    return newInstance(localProvider.get());
  }

  public static AutumnWallpaperViewModel_Factory create(Provider<LocalSettings> localProvider) {
    return new AutumnWallpaperViewModel_Factory(localProvider);
  }

  public static AutumnWallpaperViewModel newInstance(LocalSettings local) {
    return new AutumnWallpaperViewModel(local);
  }
}
