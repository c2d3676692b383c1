/*
 * Supplies CallSounds objects with no dependencies; each get calls the no-argument constructor and
 * returns a new instance.
 */
package ru.garsario.garsario.core.calls.sound;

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
public final class CallSounds_Factory implements Factory<CallSounds> {
  @Override
  public CallSounds get() {
    return newInstance();
  }

  public static CallSounds_Factory create() {
    // Returns a single shared factory instead of allocating a new one for each caller.
    return InstanceHolder.INSTANCE;
  }

  public static CallSounds newInstance() {
    return new CallSounds();
  }

  // The JVM initializes this holder on the first create call, which builds the factory once and in
  // a thread-safe way.
  private static final class InstanceHolder {
    static final CallSounds_Factory INSTANCE = new CallSounds_Factory();
  }
}
