/*
 * Supplies FeedApi objects by taking a Retrofit from its provider and passing it to FeedModule's
 * provideFeedApi through the module's shared INSTANCE. A null result is rejected before it reaches
 * the caller.
 */
package ru.garsario.garsario.feature.feed.data;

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
public final class FeedModule_ProvideFeedApiFactory implements Factory<FeedApi> {
  private final Provider<Retrofit> retrofitProvider;

  private FeedModule_ProvideFeedApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public FeedApi get() {
    // The Retrofit is requested on every call, and this class keeps no FeedApi, so each get() runs
    // the module method again.
    return provideFeedApi(retrofitProvider.get());
  }

  public static FeedModule_ProvideFeedApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new FeedModule_ProvideFeedApiFactory(retrofitProvider);
  }

  public static FeedApi provideFeedApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null, so
    // callers never receive a null FeedApi.
    return Preconditions.checkNotNullFromProvides(FeedModule.INSTANCE.provideFeedApi(retrofit));
  }
}
