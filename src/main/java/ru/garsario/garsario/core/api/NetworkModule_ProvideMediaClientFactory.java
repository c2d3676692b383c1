/*
 * Produces an OkHttpClient for media by passing a bare client to NetworkModule.provideMediaClient.
 * The Provider given to create() is resolved on every get(), and the module's result is
 * null-checked before it is returned.
 */
package ru.garsario.garsario.core.api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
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
public final class NetworkModule_ProvideMediaClientFactory implements Factory<OkHttpClient> {
  // The OkHttpClient passed to provideMediaClient as its only input.
  private final Provider<OkHttpClient> bareProvider;

  private NetworkModule_ProvideMediaClientFactory(Provider<OkHttpClient> bareProvider) {
    this.bareProvider = bareProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideMediaClient(bareProvider.get());
  }

  public static NetworkModule_ProvideMediaClientFactory create(Provider<OkHttpClient> bareProvider) {
    return new NetworkModule_ProvideMediaClientFactory(bareProvider);
  }

  public static OkHttpClient provideMediaClient(OkHttpClient bare) {
    // Throws a NullPointerException if the module returns null, so callers never receive a null
    // client.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideMediaClient(bare));
  }
}
