/*
 * Creates NavRequests through its no-argument constructor, and create() returns one shared,
 * stateless factory.
 */
package ru.garsario.garsario.app.nav;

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
public final class NavRequests_Factory implements Factory<NavRequests> {
  @Override
  public NavRequests get() {
    return newInstance();
  }

  public static NavRequests_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static NavRequests newInstance() {
    // Every call builds a fresh NavRequests. The singleton scope in the metadata is not applied
    // here, so reuse depends on the caller caching the result.
    return new NavRequests();
  }

  private static final class InstanceHolder {
    static final NavRequests_Factory INSTANCE = new NavRequests_Factory();
  }
}
