/*
 * Exposes FormalTreeApi to the graph by passing the provided Retrofit to FormalTreeModule's
 * provideFormalTreeApi. Each get() call runs that module method again, because this factory stores
 * no result.
 */
package ru.garsario.garsario.feature.tree.formal.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.Retrofit;

@ScopeMetadata(
    value = "javax.inject.Singleton"
)
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FormalTreeModule_ProvideFormalTreeApiFactory implements Factory<FormalTreeApi> {
  private final Provider<Retrofit> retrofitProvider;

  private FormalTreeModule_ProvideFormalTreeApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public FormalTreeApi get() {
    return provideFormalTreeApi(retrofitProvider.get());
  }

  public static FormalTreeModule_ProvideFormalTreeApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new FormalTreeModule_ProvideFormalTreeApiFactory(retrofitProvider);
  }

  public static FormalTreeApi provideFormalTreeApi(Retrofit retrofit) {
    // The module method's result is checked for null here. A null return stops injection with a
    // NullPointerException instead of being passed on.
    return Preconditions.checkNotNullFromProvides(FormalTreeModule.INSTANCE.provideFormalTreeApi(retrofit));
  }
}
