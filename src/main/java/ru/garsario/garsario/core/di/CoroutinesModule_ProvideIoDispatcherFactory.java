/*
 * Exposes the module's CoroutineDispatcher under the IoDispatcher qualifier. The scope metadata is
 * empty, which marks the binding as unscoped, so every get calls the module method again instead
 * of reusing an earlier result.
 */
package ru.garsario.garsario.core.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata
@QualifierMetadata("ru.garsario.garsario.core.di.IoDispatcher")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class CoroutinesModule_ProvideIoDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideIoDispatcher();
  }

  public static CoroutinesModule_ProvideIoDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideIoDispatcher() {
    // If the module method returns null, checkNotNullFromProvides throws a NullPointerException
    // instead of passing null on to injected consumers.
    return Preconditions.checkNotNullFromProvides(CoroutinesModule.INSTANCE.provideIoDispatcher());
  }

  // The holder builds the single shared factory lazily, on the first create call.
  private static final class InstanceHolder {
    static final CoroutinesModule_ProvideIoDispatcherFactory INSTANCE = new CoroutinesModule_ProvideIoDispatcherFactory();
  }
}
