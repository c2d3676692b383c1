/*
 * Exposes the CallsLogApi binding: get resolves the Retrofit provider and calls
 * provideCallsLogApi. That method delegates to the module's single INSTANCE and rejects a null
 * result.
 */
package ru.garsario.garsario.feature.calls.log;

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
public final class CallsLogModule_ProvideCallsLogApiFactory implements Factory<CallsLogApi> {
  private final Provider<Retrofit> retrofitProvider;

  private CallsLogModule_ProvideCallsLogApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public CallsLogApi get() {
    return provideCallsLogApi(retrofitProvider.get());
  }

  public static CallsLogModule_ProvideCallsLogApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new CallsLogModule_ProvideCallsLogApiFactory(retrofitProvider);
  }

  public static CallsLogApi provideCallsLogApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // this binding never hands out a null CallsLogApi.
    return Preconditions.checkNotNullFromProvides(CallsLogModule.INSTANCE.provideCallsLogApi(retrofit));
  }
}
