/*
 * Exposes the RuntimeApi binding declared in RuntimeModule by asking the module object to derive
 * it from a Retrofit instance. get() fetches Retrofit from the stored provider on each call. api()
 * wraps the module's result in a null check.
 */
package ru.garsario.garsario.core.runtime;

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
public final class RuntimeModule_ApiFactory implements Factory<RuntimeApi> {
  private final Provider<Retrofit> retrofitProvider;

  private RuntimeModule_ApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public RuntimeApi get() {
    return api(retrofitProvider.get());
  }

  public static RuntimeModule_ApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new RuntimeModule_ApiFactory(retrofitProvider);
  }

  public static RuntimeApi api(Retrofit retrofit) {
    // checkNotNullFromProvides throws NullPointerException when the module method returns null, so
    // a null never reaches dependents.
    return Preconditions.checkNotNullFromProvides(RuntimeModule.INSTANCE.api(retrofit));
  }
}
