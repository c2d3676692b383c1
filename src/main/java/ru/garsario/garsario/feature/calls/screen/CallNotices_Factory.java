/*
 * Produces CallNotices objects, each wrapping the DesktopNotifications value taken from a single
 * provider.
 */
package ru.garsario.garsario.feature.calls.screen;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.push.DesktopNotifications;

/**
 * The Singleton scope is only declared here. get() calls newInstance(), which runs the constructor
 * every time, so this class alone does not keep one instance.
 */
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
public final class CallNotices_Factory implements Factory<CallNotices> {
  private final Provider<DesktopNotifications> notificationsProvider;

  private CallNotices_Factory(Provider<DesktopNotifications> notificationsProvider) {
    this.notificationsProvider = notificationsProvider;
  }

  @Override
  public CallNotices get() {
    // A DesktopNotifications value is requested on each call rather than stored once when the
    // factory is built.
    return newInstance(notificationsProvider.get());
  }

  public static CallNotices_Factory create(Provider<DesktopNotifications> notificationsProvider) {
    return new CallNotices_Factory(notificationsProvider);
  }

  public static CallNotices newInstance(DesktopNotifications notifications) {
    return new CallNotices(notifications);
  }
}
