/*
 * Supplies NetWatch objects, which need no dependencies, and builds a new one on every get.
 */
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
public final class NetWatch_Factory implements Factory<NetWatch> {
  @Override
  public NetWatch get() {
    return newInstance();
  }

  public static NetWatch_Factory create() {
    // Returns one shared factory without state, held lazily in InstanceHolder, so repeated calls
    // never allocate.
    return InstanceHolder.INSTANCE;
  }

  public static NetWatch newInstance() {
    return new NetWatch();
  }

  private static final class InstanceHolder {
    static final NetWatch_Factory INSTANCE = new NetWatch_Factory();
  }
}
