/*
 * Builds DiagnosticsInterceptor instances, each wrapping a DiagnosticBuffer. create() stores the
 * buffer provider, and every get() asks that provider for a buffer and hands it to newInstance(),
 * which calls the constructor. newInstance() can also be called directly with a buffer the caller
 * already holds.
 */
package ru.garsario.garsario.core.runtime;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class DiagnosticsInterceptor_Factory implements Factory<DiagnosticsInterceptor> {
  /**
   * Queried once per get() call. Whether every interceptor shares one buffer depends on how the
   * provider passed to create() is scoped.
   */
  private final Provider<DiagnosticBuffer> bufferProvider;

  private DiagnosticsInterceptor_Factory(Provider<DiagnosticBuffer> bufferProvider) {
    this.bufferProvider = bufferProvider;
  }

  @Override
  public DiagnosticsInterceptor get() {
    return newInstance(bufferProvider.get());
  }

  public static DiagnosticsInterceptor_Factory create(Provider<DiagnosticBuffer> bufferProvider) {
    return new DiagnosticsInterceptor_Factory(bufferProvider);
  }

  public static DiagnosticsInterceptor newInstance(DiagnosticBuffer buffer) {
    return new DiagnosticsInterceptor(buffer);
  }
}
