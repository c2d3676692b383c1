/*
 * Supplies the base OkHttpClient from NetworkModule.provideBareClient, which needs no inputs. The
 * binding is qualified with @Named and marked singleton, and create() returns one shared factory.
 */
package ru.garsario.garsario.core.api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import okhttp3.OkHttpClient;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NetworkModule_ProvideBareClientFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    // Each call asks the module for a client again, so reuse of a single client depends on caching
    // outside this factory.
    return provideBareClient();
  }

  public static NetworkModule_ProvideBareClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient provideBareClient() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideBareClient());
  }

  private static final class InstanceHolder {
    static final NetworkModule_ProvideBareClientFactory INSTANCE = new NetworkModule_ProvideBareClientFactory();
  }
}
