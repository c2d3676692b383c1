/*
 * Supplies UpdateApi from a Retrofit instance by delegating to provideUpdateApi on UpdateModule's
 * single INSTANCE. get() pulls Retrofit from its provider and routes through the static
 * provideUpdateApi(), so both entry points share the same null check.
 */
package ru.garsario.garsario.core.update;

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
public final class UpdateModule_ProvideUpdateApiFactory implements Factory<UpdateApi> {
  private final Provider<Retrofit> retrofitProvider;

  private UpdateModule_ProvideUpdateApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public UpdateApi get() {
    return provideUpdateApi(retrofitProvider.get());
  }

  public static UpdateModule_ProvideUpdateApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new UpdateModule_ProvideUpdateApiFactory(retrofitProvider);
  }

  public static UpdateApi provideUpdateApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException when the module method returns null,
    // so a missing API object fails here rather than at its first use.
    return Preconditions.checkNotNullFromProvides(UpdateModule.INSTANCE.provideUpdateApi(retrofit));
  }
}
