/*
 * Dagger factory that builds CallSessionHook around a provider of MultiCallEngine rather than
 * around an engine instance.
 */
package ru.garsario.garsario.core.calls.engine;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class CallSessionHook_Factory implements Factory<CallSessionHook> {
  private final Provider<MultiCallEngine> engineProvider;

  private CallSessionHook_Factory(Provider<MultiCallEngine> engineProvider) {
    this.engineProvider = engineProvider;
  }

  @Override
  public CallSessionHook get() {
    // Because the provider is passed as is, no MultiCallEngine is built when the hook is
    // constructed, only when the hook later calls get() on it.
    return newInstance(engineProvider);
  }

  public static CallSessionHook_Factory create(Provider<MultiCallEngine> engineProvider) {
    return new CallSessionHook_Factory(engineProvider);
  }

  public static CallSessionHook newInstance(javax.inject.Provider<MultiCallEngine> engine) {
    return new CallSessionHook(engine);
  }
}
