/*
 * Dagger factory for AppBadge, which needs no dependencies, so a single stateless factory object
 * serves all callers.
 */
package ru.garsario.garsario.core.badge;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AppBadge_Factory implements Factory<AppBadge> {
  @Override
  public AppBadge get() {
    // Each call constructs a new AppBadge; the factory keeps no instance.
    return newInstance();
  }

  public static AppBadge_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AppBadge newInstance() {
    return new AppBadge();
  }

  /**
   * This class is loaded only when create() first reads INSTANCE, so JVM class initialization
   * builds the one factory lazily and without locks.
   */
  private static final class InstanceHolder {
    static final AppBadge_Factory INSTANCE = new AppBadge_Factory();
  }
}
