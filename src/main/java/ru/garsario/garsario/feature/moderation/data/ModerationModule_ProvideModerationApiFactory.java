/*
 * Supplies a ModerationApi to Dagger. On each get() it takes a Retrofit instance from its provider
 * and hands it to ModerationModule's provideModerationApi, and a null result is rejected.
 */
package ru.garsario.garsario.feature.moderation.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.Retrofit;

/**
 * The Singleton scope metadata lets the component keep one ModerationApi. This factory does no
 * caching of its own, so every get() call reaches the module method again.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class ModerationModule_ProvideModerationApiFactory implements Factory<ModerationApi> {
  private final Provider<Retrofit> retrofitProvider;

  private ModerationModule_ProvideModerationApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ModerationApi get() {
    return provideModerationApi(retrofitProvider.get());
  }

  public static ModerationModule_ProvideModerationApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new ModerationModule_ProvideModerationApiFactory(retrofitProvider);
  }

  public static ModerationApi provideModerationApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // callers never receive a null ModerationApi.
    return Preconditions.checkNotNullFromProvides(ModerationModule.INSTANCE.provideModerationApi(retrofit));
  }
}
