/*
 * Builds the Retrofit instance from an OkHttpClient and the API prefix string through
 * NetworkModule.provideRetrofit. create() keeps both Providers, and get() resolves the client
 * first and the prefix second. The returned Retrofit is null-checked. The binding carries a @Named
 * qualifier, so the Providers wired in must match the intended qualified bindings.
 */
package ru.garsario.garsario.core.api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  // Supplies the prefix string, which is handed to provideRetrofit unchanged.
  private final Provider<String> apiPrefixProvider;

  private NetworkModule_ProvideRetrofitFactory(Provider<OkHttpClient> clientProvider,
      Provider<String> apiPrefixProvider) {
    this.clientProvider = clientProvider;
    this.apiPrefixProvider = apiPrefixProvider;
  }

  @Override
  public Retrofit get() {
    // Both dependencies are fetched anew on every call, and nothing is cached in the factory.
    return provideRetrofit(clientProvider.get(), apiPrefixProvider.get());
  }

  public static NetworkModule_ProvideRetrofitFactory create(Provider<OkHttpClient> clientProvider,
      Provider<String> apiPrefixProvider) {
    return new NetworkModule_ProvideRetrofitFactory(clientProvider, apiPrefixProvider);
  }

  public static Retrofit provideRetrofit(OkHttpClient client, String apiPrefix) {
    // A null Retrofit from the module fails immediately with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRetrofit(client, apiPrefix));
  }
}
