/*
 * Stateless Dagger factory for StatusMedia: one shared factory comes from create, and each get or
 * newInstance call constructs a new StatusMedia with no arguments.
 */
package ru.garsario.garsario.feature.statuses.media;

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
    "cast"
})
public final class StatusMedia_Factory implements Factory<StatusMedia> {
  @Override
  public StatusMedia get() {
    return newInstance();
  }

  public static StatusMedia_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static StatusMedia newInstance() {
    return new StatusMedia();
  }

  // Lazy holder: the JVM builds the single factory when create first touches this class.
  private static final class InstanceHolder {
    static final StatusMedia_Factory INSTANCE = new StatusMedia_Factory();
  }
}
