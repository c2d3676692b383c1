/*
 * Supplies PollsApi from a Retrofit instance through the polls module. The stored Retrofit
 * provider is resolved on every get call. The value goes to the static providePollsApi, which
 * calls the method on the module's INSTANCE and refuses a null return.
 */
package ru.garsario.garsario.feature.voting.data;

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
    "KotlinInternalInJava"
})
public final class PollsModule_ProvidePollsApiFactory implements Factory<PollsApi> {
  private final Provider<Retrofit> retrofitProvider;

  private PollsModule_ProvidePollsApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public PollsApi get() {
    return providePollsApi(retrofitProvider.get());
  }

  public static PollsModule_ProvidePollsApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new PollsModule_ProvidePollsApiFactory(retrofitProvider);
  }

  public static PollsApi providePollsApi(Retrofit retrofit) {
    // A null result from the module method causes a NullPointerException here, so get never
    // returns null.
    return Preconditions.checkNotNullFromProvides(PollsModule.INSTANCE.providePollsApi(retrofit));
  }
}
