/*
 * Supplies the ChannelsApi binding by handing a Retrofit from the injected provider to
 * ChannelsModule's api method, which is reached through the module's INSTANCE.
 */
package ru.garsario.garsario.feature.channels;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.Retrofit;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ChannelsModule_ApiFactory implements Factory<ChannelsApi> {
  private final Provider<Retrofit> retrofitProvider;

  private ChannelsModule_ApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ChannelsApi get() {
    return api(retrofitProvider.get());
  }

  public static ChannelsModule_ApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ChannelsModule_ApiFactory(retrofitProvider);
  }

  public static ChannelsApi api(Retrofit retrofit) {
    // A null return from the module throws NullPointerException here. This factory does not
    // enforce the singleton scope in its metadata; it calls the module on every get().
    return Preconditions.checkNotNullFromProvides(ChannelsModule.INSTANCE.api(retrofit));
  }
}
