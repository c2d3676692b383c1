/*
 * Hands out DesktopPrefs objects through one shared, stateless factory. Both get() and
 * newInstance() build a new DesktopPrefs on every call, and the factory caches no instance itself.
 */
package ru.garsario.garsario.core.platform;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata(value = "javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class DesktopPrefs_Factory implements Factory<DesktopPrefs> {
  @Override
  public DesktopPrefs get() {
    return newInstance();
  }

  public static DesktopPrefs_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DesktopPrefs newInstance() {
    return new DesktopPrefs();
  }

  /**
   * Lazy holder: the JVM creates the shared factory once, thread-safely, the first time create()
   * touches this class.
   */
  private static final class InstanceHolder {
    static final DesktopPrefs_Factory INSTANCE = new DesktopPrefs_Factory();
  }
}
