/*
 * Hands out DeviceRegistration objects through one shared factory that needs no dependencies. Each
 * get() or newInstance() call constructs a new DeviceRegistration, with no caching at this level.
 */
package ru.garsario.garsario.core.push;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata(value = "javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class DeviceRegistration_Factory implements Factory<DeviceRegistration> {
  @Override
  public DeviceRegistration get() {
    return newInstance();
  }

  public static DeviceRegistration_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DeviceRegistration newInstance() {
    return new DeviceRegistration();
  }

  /**
   * Holder idiom: the shared factory is built once, on the first create() call, under the JVM's
   * class-initialization guarantee.
   */
  private static final class InstanceHolder {
    static final DeviceRegistration_Factory INSTANCE = new DeviceRegistration_Factory();
  }
}
