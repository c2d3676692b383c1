/*
 * Produces ChatWallpaperViewModel objects that depend on local settings and the app settings
 * repository. create only stores the two providers. get resolves local settings first, then the
 * repository, and forwards both to newInstance, which calls the constructor.
 */
package ru.garsario.garsario.ui.wallpaper;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.storage.LocalSettings;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChatWallpaperViewModel_Factory implements Factory<ChatWallpaperViewModel> {
  private final Provider<LocalSettings> localProvider;

  private final Provider<AppSettingsRepository> settingsProvider;

  // Both fields are final and set once here. Keeping the constructor private routes every factory
  // through create.
  private ChatWallpaperViewModel_Factory(Provider<LocalSettings> localProvider,
      Provider<AppSettingsRepository> settingsProvider) {
    this.localProvider = localProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public ChatWallpaperViewModel get() {
    // Returns a new view model per call; whether the settings objects themselves are shared
    // depends on what the providers return.
    return newInstance(localProvider.get(), settingsProvider.get());
  }

  public static ChatWallpaperViewModel_Factory create(Provider<LocalSettings> localProvider,
      Provider<AppSettingsRepository> settingsProvider) {
    return new ChatWallpaperViewModel_Factory(localProvider, settingsProvider);
  }

  // Constructs the view model directly from already resolved settings, with argument order
  // matching the constructor's.
  public static ChatWallpaperViewModel newInstance(LocalSettings local,
      AppSettingsRepository settings) {
    return new ChatWallpaperViewModel(local, settings);
  }
}
