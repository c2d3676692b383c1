package ru.garsario.garsario.core.net;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * Stateless factory for WindowsMediaNetwork090. Both get() and newInstance() build a new object on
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
public final class WindowsMediaNetwork090_Factory implements Factory<WindowsMediaNetwork090> {
  @Override
  public WindowsMediaNetwork090 get() {
    return newInstance();
  }

  public static WindowsMediaNetwork090_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static WindowsMediaNetwork090 newInstance() {
    return new WindowsMediaNetwork090();
  }

  private static final class InstanceHolder {
    static final WindowsMediaNetwork090_Factory INSTANCE = new WindowsMediaNetwork090_Factory();
  }
}
