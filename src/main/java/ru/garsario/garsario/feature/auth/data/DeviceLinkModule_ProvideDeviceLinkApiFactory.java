/*
 * Supplies the device-link API by passing two inputs to the module's provideDeviceLinkApi: a
 * Retrofit instance and a separate OkHttpClient held as bareProvider. The recorded Named qualifier
 * shows that an input is selected by name, so it is a different binding from the unqualified one
 * of the same type. get() resolves both providers on each call, and the static method rejects a
 * null result.
 */
package ru.garsario.garsario.feature.auth.data;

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
public final class DeviceLinkModule_ProvideDeviceLinkApiFactory implements Factory<DeviceLinkApi> {
  private final Provider<Retrofit> retrofitProvider;

  // The client is resolved independently of Retrofit, so the two may come from different bindings.
  private final Provider<OkHttpClient> bareProvider;

  private DeviceLinkModule_ProvideDeviceLinkApiFactory(Provider<Retrofit> retrofitProvider,
      Provider<OkHttpClient> bareProvider) {
    this.retrofitProvider = retrofitProvider;
    this.bareProvider = bareProvider;
  }

  @Override
  public DeviceLinkApi get() {
    return provideDeviceLinkApi(retrofitProvider.get(), bareProvider.get());
  }

  public static DeviceLinkModule_ProvideDeviceLinkApiFactory create(
      Provider<Retrofit> retrofitProvider, Provider<OkHttpClient> bareProvider) {
    return new DeviceLinkModule_ProvideDeviceLinkApiFactory(retrofitProvider, bareProvider);
  }

  public static DeviceLinkApi provideDeviceLinkApi(Retrofit retrofit, OkHttpClient bare) {
    // If the module returns null, this line throws a NullPointerException at injection time.
    return Preconditions.checkNotNullFromProvides(DeviceLinkModule.INSTANCE.provideDeviceLinkApi(retrofit, bare));
  }
}
