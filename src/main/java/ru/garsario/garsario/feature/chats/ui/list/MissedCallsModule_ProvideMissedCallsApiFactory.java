/*
 * Supplies a MissedCallsApi by passing a Retrofit from its provider to the provideMissedCallsApi
 * method of the single MissedCallsModule.INSTANCE.
 */
package ru.garsario.garsario.feature.chats.ui.list;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.Retrofit;

/**
 * Singleton scope metadata lets the component keep one MissedCallsApi. This class itself calls the
 * module again on every get.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class MissedCallsModule_ProvideMissedCallsApiFactory implements Factory<MissedCallsApi> {
  private final Provider<Retrofit> retrofitProvider;

  private MissedCallsModule_ProvideMissedCallsApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MissedCallsApi get() {
    return provideMissedCallsApi(retrofitProvider.get());
  }

  public static MissedCallsModule_ProvideMissedCallsApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new MissedCallsModule_ProvideMissedCallsApiFactory(retrofitProvider);
  }

  // checkNotNullFromProvides throws if the module returns null. This stops a null API from being
  // injected anywhere.
  public static MissedCallsApi provideMissedCallsApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(MissedCallsModule.INSTANCE.provideMissedCallsApi(retrofit));
  }
}
