/*
 * Dagger factory for NotificationOwnership. The class has no dependencies, so one shared factory
 * object, created lazily by the holder class, serves every create() call.
 */
package ru.garsario.garsario.core.push;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata(value = "javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class NotificationOwnership_Factory implements Factory<NotificationOwnership> {
  /**
   * Nothing is cached here: each get() constructs a new object. Singleton behaviour depends on the
   * component that wraps this factory.
   */
  @Override
  public NotificationOwnership get() {
    return newInstance();
  }

  public static NotificationOwnership_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static NotificationOwnership newInstance() {
    // Each new instance starts with no owner and epoch 0.
    return new NotificationOwnership();
  }

  private static final class InstanceHolder {
    static final NotificationOwnership_Factory INSTANCE = new NotificationOwnership_Factory();
  }
}
