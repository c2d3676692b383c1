/*
 * Exposes the StatusesApi binding from StatusesModule to Dagger: get resolves the Retrofit
 * provider and delegates to the module's provideStatusesApi through its shared INSTANCE. The
 * module method is called again on every get, since nothing is cached here.
 */
package ru.garsario.garsario.feature.statuses.data;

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
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class StatusesModule_ProvideStatusesApiFactory implements Factory<StatusesApi> {
  private final Provider<Retrofit> retrofitProvider;

  private StatusesModule_ProvideStatusesApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public StatusesApi get() {
    return provideStatusesApi(retrofitProvider.get());
  }

  public static StatusesModule_ProvideStatusesApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new StatusesModule_ProvideStatusesApiFactory(retrofitProvider);
  }

  public static StatusesApi provideStatusesApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws NullPointerException if the module method returns null, so a
    // missing API fails at injection rather than later.
    return Preconditions.checkNotNullFromProvides(StatusesModule.INSTANCE.provideStatusesApi(retrofit));
  }
}
