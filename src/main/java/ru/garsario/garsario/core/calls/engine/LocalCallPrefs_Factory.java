/*
 * Dagger factory for LocalCallPrefs, which wraps a LocalSettings instance obtained from the stored
 * provider.
 */
package ru.garsario.garsario.core.calls.engine;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.storage.LocalSettings;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class LocalCallPrefs_Factory implements Factory<LocalCallPrefs> {
  private final Provider<LocalSettings> settingsProvider;

  private LocalCallPrefs_Factory(Provider<LocalSettings> settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  @Override
  public LocalCallPrefs get() {
    // Unlike the factories that pass providers along, this one resolves the settings on every
    // get(), so LocalCallPrefs receives a ready LocalSettings and each call builds a new, unscoped
    // LocalCallPrefs.
    return newInstance(settingsProvider.get());
  }

  public static LocalCallPrefs_Factory create(Provider<LocalSettings> settingsProvider) {
    return new LocalCallPrefs_Factory(settingsProvider);
  }

  public static LocalCallPrefs newInstance(LocalSettings settings) {
    return new LocalCallPrefs(settings);
  }
}
