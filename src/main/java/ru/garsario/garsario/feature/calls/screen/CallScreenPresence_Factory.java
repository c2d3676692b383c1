/*
 * Builds CallScreenPresence objects around a CallEngine taken from one provider. create() wraps
 * the provider, and get() turns its current value into a new CallScreenPresence through
 * newInstance().
 */
package ru.garsario.garsario.feature.calls.screen;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.calls.engine.CallEngine;

/**
 * Singleton is declared as metadata only. No instance is cached here, and each get() runs the
 * constructor again.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class CallScreenPresence_Factory implements Factory<CallScreenPresence> {
  private final Provider<CallEngine> engineProvider;

  private CallScreenPresence_Factory(Provider<CallEngine> engineProvider) {
    this.engineProvider = engineProvider;
  }

  @Override
  public CallScreenPresence get() {
    return newInstance(engineProvider.get());
  }

  public static CallScreenPresence_Factory create(Provider<CallEngine> engineProvider) {
    return new CallScreenPresence_Factory(engineProvider);
  }

  public static CallScreenPresence newInstance(CallEngine engine) {
    return new CallScreenPresence(engine);
  }
}
