/*
 * Supplies DesktopProximity objects with no dependencies and builds a new one on every get.
 */
package ru.garsario.garsario.core.calls.platform;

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
public final class DesktopProximity_Factory implements Factory<DesktopProximity> {
  @Override
  public DesktopProximity get() {
    return newInstance();
  }

  public static DesktopProximity_Factory create() {
    // Returns the same shared factory on every call, because a factory without fields has nothing
    // to keep apart.
    return InstanceHolder.INSTANCE;
  }

  public static DesktopProximity newInstance() {
    return new DesktopProximity();
  }

  // The holder class is initialized on first access, so the factory is created lazily, once and in
  // a thread-safe way.
  private static final class InstanceHolder {
    static final DesktopProximity_Factory INSTANCE = new DesktopProximity_Factory();
  }
}
