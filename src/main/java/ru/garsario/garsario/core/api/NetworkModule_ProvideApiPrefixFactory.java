/*
 * Supplies the API prefix string from NetworkModule.provideApiPrefix. It is bound under a @Named
 * qualifier, which keeps it apart from other String bindings. No scope is recorded, so each get()
 * calls the module method again.
 */
package ru.garsario.garsario.core.api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NetworkModule_ProvideApiPrefixFactory implements Factory<String> {
  @Override
  public String get() {
    return provideApiPrefix();
  }

  public static NetworkModule_ProvideApiPrefixFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provideApiPrefix() {
    // A null prefix is rejected here with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideApiPrefix());
  }

  private static final class InstanceHolder {
    static final NetworkModule_ProvideApiPrefixFactory INSTANCE = new NetworkModule_ProvideApiPrefixFactory();
  }
}
