/*
 * Dagger factory that exposes the CoroutineDispatcher qualified by CallMainDispatcher, taken from
 * CallApiModule's companion; the factory is stateless and shared through create().
 */
package ru.garsario.garsario.core.calls;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata
@QualifierMetadata("ru.garsario.garsario.core.calls.engine.CallMainDispatcher")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CallApiModule_Companion_ProvideCallDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    // The module is called on every request, and this factory keeps no result between calls.
    return provideCallDispatcher();
  }

  public static CallApiModule_Companion_ProvideCallDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideCallDispatcher() {
    // checkNotNullFromProvides throws NullPointerException if the module method returns null, so
    // consumers never receive a null dispatcher.
    return Preconditions.checkNotNullFromProvides(CallApiModule.Companion.provideCallDispatcher());
  }

  // Lazy holder: INSTANCE is built once, on the first create() call.
  private static final class InstanceHolder {
    static final CallApiModule_Companion_ProvideCallDispatcherFactory INSTANCE = new CallApiModule_Companion_ProvideCallDispatcherFactory();
  }
}
