/*
 * Dagger factory for CallsIceApi: it holds a Retrofit provider and passes the Retrofit that
 * provider yields to CallApiModule's companion, which builds the API object.
 */
package ru.garsario.garsario.core.calls;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.Retrofit;

import ru.garsario.garsario.core.calls.engine.CallsIceApi;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CallApiModule_Companion_ProvideIceApiFactory implements Factory<CallsIceApi> {
  private final Provider<Retrofit> retrofitProvider;

  private CallApiModule_Companion_ProvideIceApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public CallsIceApi get() {
    // A Retrofit is requested from the provider on each get(), so the factory never holds one
    // itself, and no singleton caching is done in this class.
    return provideIceApi(retrofitProvider.get());
  }

  public static CallApiModule_Companion_ProvideIceApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new CallApiModule_Companion_ProvideIceApiFactory(retrofitProvider);
  }

  public static CallsIceApi provideIceApi(Retrofit retrofit) {
    // A null result from the module fails here with NullPointerException.
    return Preconditions.checkNotNullFromProvides(CallApiModule.Companion.provideIceApi(retrofit));
  }
}
