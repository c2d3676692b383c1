package ru.garsario.garsario.core.net;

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
public final class InternetWatch111_Factory implements Factory<InternetWatch111> {
  @Override
  public InternetWatch111 get() {
    return newInstance();
  }

  public static InternetWatch111_Factory create() {
    // Always returns the single holder instance. The factory is stateless, so sharing it between
    // callers has no side effects.
    return InstanceHolder.INSTANCE;
  }

  public static InternetWatch111 newInstance() {
    return new InternetWatch111();
  }

  private static final class InstanceHolder {
    static final InternetWatch111_Factory INSTANCE = new InternetWatch111_Factory();
  }
}
