/*
 * Supplies Dagger with InternetWatch instances built through the no-argument injectable
 * constructor, which wires in a NativeInternetReader.
 */
package ru.garsario.garsario.core.net;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * No qualifier is listed because the constructor takes no parameters.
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
public final class InternetWatch_Factory implements Factory<InternetWatch> {
  // Each get builds a new watch; whether one instance is reused depends on the component honouring
  // the Singleton scope.
  @Override
  public InternetWatch get() {
    return newInstance();
  }

  public static InternetWatch_Factory create() {
    // Always returns the single holder instance. The factory is stateless, so sharing it between
    // callers has no side effects.
    return InstanceHolder.INSTANCE;
  }

  public static InternetWatch newInstance() {
    return new InternetWatch();
  }

  private static final class InstanceHolder {
    static final InternetWatch_Factory INSTANCE = new InternetWatch_Factory();
  }
}
