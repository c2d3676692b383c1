/*
 * Supplies a FamiliesApi by handing a Retrofit from the stored provider to the module's
 * provideFamiliesApi, called through its shared INSTANCE, and rejecting a null result. The
 * recorded Singleton scope is not enforced in this class: get() builds a new API object on every
 * call, so any reuse must come from whatever holds this factory.
 */
package ru.garsario.garsario.feature.families.data;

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
public final class FamiliesModule_ProvideFamiliesApiFactory implements Factory<FamiliesApi> {
  private final Provider<Retrofit> retrofitProvider;

  private FamiliesModule_ProvideFamiliesApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public FamiliesApi get() {
    return provideFamiliesApi(retrofitProvider.get());
  }

  public static FamiliesModule_ProvideFamiliesApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new FamiliesModule_ProvideFamiliesApiFactory(retrofitProvider);
  }

  public static FamiliesApi provideFamiliesApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException when the module method returns null,
    // so a null API never reaches an injection site.
    return Preconditions.checkNotNullFromProvides(FamiliesModule.INSTANCE.provideFamiliesApi(retrofit));
  }
}
