package ru.garsario.garsario.feature.chats.ui.media.autodownload;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AutoDownloadSettings090_Factory implements Factory<AutoDownloadSettings090> {
  @Override
  public AutoDownloadSettings090 get() {
    return newInstance();
  }

  public static AutoDownloadSettings090_Factory create() {
    // The factory holds no state, so one shared instance serves all callers; the holder class is
    // initialized lazily on the first create().
    return InstanceHolder.INSTANCE;
  }

  public static AutoDownloadSettings090 newInstance() {
    return new AutoDownloadSettings090();
  }

  private static final class InstanceHolder {
    static final AutoDownloadSettings090_Factory INSTANCE = new AutoDownloadSettings090_Factory();
  }
}
