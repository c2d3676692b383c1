/*
 * Supplies ReportedContent, which needs no dependencies, so one shared factory serves every caller
 * while each get() or newInstance() builds a new object.
 */
package ru.garsario.garsario.feature.safety.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ReportedContent_Factory implements Factory<ReportedContent> {
  @Override
  public ReportedContent get() {
    return newInstance();
  }

  public static ReportedContent_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ReportedContent newInstance() {
    return new ReportedContent();
  }

  // The nested holder is initialised only when create() first reads INSTANCE, and the JVM runs
  // that class initialisation once, even when first calls arrive concurrently.
  private static final class InstanceHolder {
    static final ReportedContent_Factory INSTANCE = new ReportedContent_Factory();
  }
}
