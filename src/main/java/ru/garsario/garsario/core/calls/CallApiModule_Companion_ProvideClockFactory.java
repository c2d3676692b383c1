/*
 * Dagger factory that supplies the unscoped CallClock from CallApiModule's companion through one
 * shared, stateless factory object.
 */
package ru.garsario.garsario.core.calls;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.calls.engine.CallClock;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CallApiModule_Companion_ProvideClockFactory implements Factory<CallClock> {
  @Override
  public CallClock get() {
    return provideClock();
  }

  public static CallApiModule_Companion_ProvideClockFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CallClock provideClock() {
    // Each call asks the module again, and a null result is rejected with NullPointerException
    // rather than injected.
    return Preconditions.checkNotNullFromProvides(CallApiModule.Companion.provideClock());
  }

  // JVM class initialization creates INSTANCE once, on the first create() call.
  private static final class InstanceHolder {
    static final CallApiModule_Companion_ProvideClockFactory INSTANCE = new CallApiModule_Companion_ProvideClockFactory();
  }
}
