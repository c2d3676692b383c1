/*
 * Supplies MediaPrepFiles objects, which take no constructor arguments, and no scope is recorded,
 * so each get() returns a new MediaPrepFiles.
 */
package ru.garsario.garsario.feature.chats.ui.media.prep;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class MediaPrepFiles_Factory implements Factory<MediaPrepFiles> {
  @Override
  public MediaPrepFiles get() {
    return newInstance();
  }

  // Returns one shared factory rather than allocating a new one; the factory has no fields, so
  // every caller can use the same instance.
  public static MediaPrepFiles_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MediaPrepFiles newInstance() {
    return new MediaPrepFiles();
  }

  // Holder class idiom: INSTANCE is built the first time create() touches this class, and JVM
  // class initialization makes that thread-safe without explicit locking.
  private static final class InstanceHolder {
    static final MediaPrepFiles_Factory INSTANCE = new MediaPrepFiles_Factory();
  }
}
