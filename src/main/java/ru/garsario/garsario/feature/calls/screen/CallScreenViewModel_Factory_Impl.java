/*
 * Adapts CallScreenViewModel_Factory to the CallScreenViewModel.Factory interface. Callers can
 * then build a view model from just a CallRoute while the delegate supplies every other
 * dependency.
 */
package ru.garsario.garsario.feature.calls.screen;

import dagger.internal.DaggerGenerated;
import dagger.internal.InstanceFactory;

import javax.inject.Provider;

import ru.garsario.garsario.app.nav.CallRoute;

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
public final class CallScreenViewModel_Factory_Impl implements CallScreenViewModel.Factory {
  private final CallScreenViewModel_Factory delegateFactory;

  CallScreenViewModel_Factory_Impl(CallScreenViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public CallScreenViewModel create(CallRoute route) {
    return delegateFactory.get(route);
  }

  // Each call wraps a new Impl in InstanceFactory, whose provider returns that same Impl every
  // time. This method and createFactoryProvider() differ only in the Provider type they return:
  // javax.inject here, dagger.internal there.
  public static Provider<CallScreenViewModel.Factory> create(
      CallScreenViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new CallScreenViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<CallScreenViewModel.Factory> createFactoryProvider(
      CallScreenViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new CallScreenViewModel_Factory_Impl(delegateFactory));
  }
}
