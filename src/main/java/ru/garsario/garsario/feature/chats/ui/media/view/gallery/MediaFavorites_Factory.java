/*
 * Supplies MediaFavorites instances, which take no constructor arguments, under recorded Singleton
 * scope metadata.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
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
public final class MediaFavorites_Factory implements Factory<MediaFavorites> {
  @Override
  public MediaFavorites get() {
    // Returns a new MediaFavorites on every call; keeping one per component depends on the
    // component wrapping this factory.
    return newInstance();
  }

  public static MediaFavorites_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MediaFavorites newInstance() {
    return new MediaFavorites();
  }

  // Lazily initialized holder: INSTANCE is created on the first create() call, and class
  // initialization makes that thread-safe.
  private static final class InstanceHolder {
    static final MediaFavorites_Factory INSTANCE = new MediaFavorites_Factory();
  }
}
