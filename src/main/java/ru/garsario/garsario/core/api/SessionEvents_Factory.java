/*
 * Dagger Factory for SessionEvents, which needs no dependencies. get calls newInstance and so
 * builds a new SessionEvents every time. create always returns the one factory held in
 * InstanceHolder, which the JVM creates on first use of that holder class.
 */
package ru.garsario.garsario.core.api;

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
    "KotlinInternalInJava"
})
public final class SessionEvents_Factory implements Factory<SessionEvents> {
  @Override
  public SessionEvents get() {
    return newInstance();
  }

  public static SessionEvents_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SessionEvents newInstance() {
    return new SessionEvents();
  }

  private static final class InstanceHolder {
    static final SessionEvents_Factory INSTANCE = new SessionEvents_Factory();
  }
}
