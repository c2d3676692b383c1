package ru.garsario.garsario.core.push;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata(value = "javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class NotificationOwnership076_Factory implements Factory<NotificationOwnership076> {
  /**
   * Nothing is cached here: each get() constructs a new object. Singleton behaviour depends on the
   * component that wraps this factory.
   */
  @Override
  public NotificationOwnership076 get() {
    return newInstance();
  }

  public static NotificationOwnership076_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static NotificationOwnership076 newInstance() {
    return new NotificationOwnership076();
  }

  private static final class InstanceHolder {
    static final NotificationOwnership076_Factory INSTANCE = new NotificationOwnership076_Factory();
  }
}
