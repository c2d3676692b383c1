/*
 * Supplies DiagnosticBuffer objects to the dependency graph through one shared factory that has no
 * dependencies. Every get() builds a new buffer, because the singleton scope is only recorded in
 * the annotation and is not applied by this class.
 */
package ru.garsario.garsario.core.runtime;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class DiagnosticBuffer_Factory implements Factory<DiagnosticBuffer> {
  @Override
  public DiagnosticBuffer get() {
    return newInstance();
  }

  public static DiagnosticBuffer_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DiagnosticBuffer newInstance() {
    return new DiagnosticBuffer();
  }

  /**
   * The holder class defers creating the shared factory until create() first reads it. JVM class
   * initialization then makes that creation happen once, even across threads.
   */
  private static final class InstanceHolder {
    static final DiagnosticBuffer_Factory INSTANCE = new DiagnosticBuffer_Factory();
  }
}
