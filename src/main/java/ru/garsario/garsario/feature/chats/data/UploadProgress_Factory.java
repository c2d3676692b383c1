/*
 * Supplies UploadProgress objects with no dependencies. create() returns one shared factory, and
 * every get() or newInstance() call constructs a separate UploadProgress.
 */
package ru.garsario.garsario.feature.chats.data;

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
public final class UploadProgress_Factory implements Factory<UploadProgress> {
  // Nothing is cached here, so two get() calls yield two distinct objects despite the Singleton
  // metadata.
  @Override
  public UploadProgress get() {
    return newInstance();
  }

  public static UploadProgress_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static UploadProgress newInstance() {
    return new UploadProgress();
  }

  private static final class InstanceHolder {
    static final UploadProgress_Factory INSTANCE = new UploadProgress_Factory();
  }
}
