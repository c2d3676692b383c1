/*
 * Stateless Dagger factory for HomeTabs: create returns one shared factory, and get or newInstance
 * builds a new HomeTabs on each call.
 */
package ru.garsario.garsario.feature.shell;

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
public final class HomeTabs_Factory implements Factory<HomeTabs> {
  @Override
  public HomeTabs get() {
    return newInstance();
  }

  public static HomeTabs_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HomeTabs newInstance() {
    return new HomeTabs();
  }

  // The JVM initialises this holder on the first use of create, so the single shared factory is
  // built lazily.
  private static final class InstanceHolder {
    static final HomeTabs_Factory INSTANCE = new HomeTabs_Factory();
  }
}
