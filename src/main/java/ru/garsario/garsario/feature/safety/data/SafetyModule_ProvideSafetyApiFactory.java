/*
 * Supplies the SafetyApi binding: get() fetches a Retrofit from the stored provider and passes it
 * to SafetyModule's provideSafetyApi, while the static provideSafetyApi serves callers that
 * already hold a Retrofit.
 */
package ru.garsario.garsario.feature.safety.data;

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
public final class SafetyModule_ProvideSafetyApiFactory implements Factory<SafetyApi> {
  private final Provider<Retrofit> retrofitProvider;

  private SafetyModule_ProvideSafetyApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public SafetyApi get() {
    return provideSafetyApi(retrofitProvider.get());
  }

  public static SafetyModule_ProvideSafetyApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new SafetyModule_ProvideSafetyApiFactory(retrofitProvider);
  }

  public static SafetyApi provideSafetyApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a missing SafetyApi fails here instead of surfacing later in a caller.
    return Preconditions.checkNotNullFromProvides(SafetyModule.INSTANCE.provideSafetyApi(retrofit));
  }
}
