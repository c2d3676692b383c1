/*
 * Supplies DesktopCallService objects with no dependencies and builds a new one on every get.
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
public final class DesktopCallService_Factory implements Factory<DesktopCallService> {
  @Override
  public DesktopCallService get() {
    return newInstance();
  }

  public static DesktopCallService_Factory create() {
    // Repeated calls return the same factory object and never allocate.
    return InstanceHolder.INSTANCE;
  }

  public static DesktopCallService newInstance() {
    return new DesktopCallService();
  }

  // Lazy holder: the shared factory is built once, on the first create, under the JVM's
  // thread-safe class initialization.
  private static final class InstanceHolder {
    static final DesktopCallService_Factory INSTANCE = new DesktopCallService_Factory();
  }
}
