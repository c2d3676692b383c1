/*
 * Exposes the coroutine scope built by CoroutinesModule as an injectable value under the
 * ApplicationScope qualifier. get forwards to the static provideApplicationScope, which asks the
 * module's single INSTANCE for the scope and rejects a null result. The factory holds no state and
 * is shared through a lazy holder.
 */
package ru.garsario.garsario.core.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class CoroutinesModule_ProvideApplicationScopeFactory implements Factory<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return provideApplicationScope();
  }

  public static CoroutinesModule_ProvideApplicationScopeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineScope provideApplicationScope() {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // null never reaches code that depends on this scope.
    return Preconditions.checkNotNullFromProvides(CoroutinesModule.INSTANCE.provideApplicationScope());
  }

  private static final class InstanceHolder {
    static final CoroutinesModule_ProvideApplicationScopeFactory INSTANCE = new CoroutinesModule_ProvideApplicationScopeFactory();
  }
}
