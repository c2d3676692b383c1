/*
 * Builds CallLog objects for dependency injection by taking a coroutine scope and a dispatcher
 * from two providers and passing them to the constructor. The qualifier metadata links the scope
 * to ApplicationScope and the dispatcher to IoDispatcher. The singleton scope metadata only
 * describes the binding: this factory keeps no instance and returns a new CallLog on every get.
 */
package ru.garsario.garsario.core.calls.log;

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
    "ru.garsario.garsario.core.di.IoDispatcher"
})
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class CallLog_Factory implements Factory<CallLog> {
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<CoroutineDispatcher> ioProvider;

  private CallLog_Factory(Provider<CoroutineScope> scopeProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    this.scopeProvider = scopeProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public CallLog get() {
    // Both providers are resolved on each call, scope first, in constructor argument order, so
    // nothing is cached between calls.
    return newInstance(scopeProvider.get(), ioProvider.get());
  }

  public static CallLog_Factory create(Provider<CoroutineScope> scopeProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    // Only stores the providers; neither is resolved until get runs.
    return new CallLog_Factory(scopeProvider, ioProvider);
  }

  public static CallLog newInstance(CoroutineScope scope, CoroutineDispatcher io) {
    return new CallLog(scope, io);
  }
}
