/*
 * Creates ActiveFamily with its no-argument constructor, and create() returns one stateless
 * factory kept in InstanceHolder.
 */
package ru.garsario.garsario.core;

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
public final class ActiveFamily_Factory implements Factory<ActiveFamily> {
  @Override
  public ActiveFamily get() {
    return newInstance();
  }

  public static ActiveFamily_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  // Every call returns a new ActiveFamily. The singleton scope in the metadata takes effect only
  // where the output is cached, not here.
  public static ActiveFamily newInstance() {
    return new ActiveFamily();
  }

  private static final class InstanceHolder {
    static final ActiveFamily_Factory INSTANCE = new ActiveFamily_Factory();
  }
}
