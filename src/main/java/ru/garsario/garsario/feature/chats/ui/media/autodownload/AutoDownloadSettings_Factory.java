/*
 * Provides AutoDownloadSettings to Dagger. A single stateless factory instance is shared. get()
 * and newInstance build a new settings object on each call through the no-argument constructor,
 * which opens its own prefs store.
 */
package ru.garsario.garsario.feature.chats.ui.media.autodownload;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * The recorded Singleton scope is what limits the component to one instance. get() itself does not
 * cache.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AutoDownloadSettings_Factory implements Factory<AutoDownloadSettings> {
  @Override
  public AutoDownloadSettings get() {
    return newInstance();
  }

  public static AutoDownloadSettings_Factory create() {
    // The factory holds no state, so one shared instance serves all callers; the holder class is
    // initialized lazily on the first create().
    return InstanceHolder.INSTANCE;
  }

  public static AutoDownloadSettings newInstance() {
    return new AutoDownloadSettings();
  }

  private static final class InstanceHolder {
    static final AutoDownloadSettings_Factory INSTANCE = new AutoDownloadSettings_Factory();
  }
}
