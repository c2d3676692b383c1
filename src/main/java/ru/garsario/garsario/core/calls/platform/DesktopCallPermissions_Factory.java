/*
 * Produces DesktopCallPermissions through a factory with no dependencies; get and newInstance both
 * call the no-argument constructor, so each call gives a new object.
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
public final class DesktopCallPermissions_Factory implements Factory<DesktopCallPermissions> {
  @Override
  public DesktopCallPermissions get() {
    return newInstance();
  }

  public static DesktopCallPermissions_Factory create() {
    // Returns the one shared factory from the holder rather than a new factory, because the
    // factory has no state to keep separate.
    return InstanceHolder.INSTANCE;
  }

  public static DesktopCallPermissions newInstance() {
    return new DesktopCallPermissions();
  }

  private static final class InstanceHolder {
    static final DesktopCallPermissions_Factory INSTANCE = new DesktopCallPermissions_Factory();
  }
}
