/*
 * Supplies MicWatch objects through a factory with no dependencies and no state; get builds a new
 * MicWatch on every call.
 */
package ru.garsario.garsario.core.calls.mic;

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
public final class MicWatch_Factory implements Factory<MicWatch> {
  @Override
  public MicWatch get() {
    return newInstance();
  }

  public static MicWatch_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MicWatch newInstance() {
    return new MicWatch();
  }

  // The holder builds the shared factory only when create first reads it, and JVM class
  // initialization makes that single build thread-safe.
  private static final class InstanceHolder {
    static final MicWatch_Factory INSTANCE = new MicWatch_Factory();
  }
}
