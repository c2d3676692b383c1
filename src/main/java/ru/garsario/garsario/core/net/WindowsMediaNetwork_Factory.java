/*
 * Dagger factory for WindowsMediaNetwork. The class has no dependencies, so one shared factory
 * object serves every create() call, and each instance it builds comes from the injected
 * no-argument constructor.
 */
package ru.garsario.garsario.core.net;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * Stateless factory for WindowsMediaNetwork. Both get() and newInstance() build a new object on
 * every call, and this class does not enforce the Singleton scope.
 */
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
public final class WindowsMediaNetwork_Factory implements Factory<WindowsMediaNetwork> {
  @Override
  public WindowsMediaNetwork get() {
    return newInstance();
  }

  public static WindowsMediaNetwork_Factory create() {
    // The JVM builds the holder's instance on first access to InstanceHolder and never rebuilds
    // it.
    return InstanceHolder.INSTANCE;
  }

  public static WindowsMediaNetwork newInstance() {
    // Goes through the no-argument constructor, so every new instance gets its own native reader
    // and its own executor thread.
    return new WindowsMediaNetwork();
  }

  private static final class InstanceHolder {
    static final WindowsMediaNetwork_Factory INSTANCE = new WindowsMediaNetwork_Factory();
  }
}
