/*
 * Dagger factory for the singleton-scoped MultiCallEngine, built from a GroupCallEngine template,
 * CallSignaling, a parent CoroutineScope and a CoroutineDispatcher. create() stores the four
 * providers, and get() resolves all of them.
 */
package ru.garsario.garsario.core.calls.engine;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({
    "ru.garsario.garsario.core.di.ApplicationScope",
    "ru.garsario.garsario.core.calls.engine.CallMainDispatcher"
})
@DaggerGenerated
public final class MultiCallEngine_Factory implements Factory<MultiCallEngine> {
  // The GroupCallEngine reaches the constructor as a ready instance named template, not as a
  // provider, so it exists before MultiCallEngine's constructor runs.
  private final Provider<GroupCallEngine> templateProvider;

  private final Provider<CallSignaling> signalingProvider;

  private final Provider<CoroutineScope> parentProvider;

  private final Provider<CoroutineDispatcher> dispatcherProvider;

  private MultiCallEngine_Factory(Provider<GroupCallEngine> templateProvider,
      Provider<CallSignaling> signalingProvider, Provider<CoroutineScope> parentProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    this.templateProvider = templateProvider;
    this.signalingProvider = signalingProvider;
    this.parentProvider = parentProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public MultiCallEngine get() {
    // All four providers are called in declaration order on each get(), and a failure in any one
    // aborts construction. Nothing is cached here, so the singleton scope is not applied by this
    // class.
    return newInstance(templateProvider.get(), signalingProvider.get(), parentProvider.get(), dispatcherProvider.get());
  }

  public static MultiCallEngine_Factory create(Provider<GroupCallEngine> templateProvider,
      Provider<CallSignaling> signalingProvider, Provider<CoroutineScope> parentProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    return new MultiCallEngine_Factory(templateProvider, signalingProvider, parentProvider, dispatcherProvider);
  }

  public static MultiCallEngine newInstance(GroupCallEngine template, CallSignaling signaling,
      CoroutineScope parent, CoroutineDispatcher dispatcher) {
    return new MultiCallEngine(template, signaling, parent, dispatcher);
  }
}
