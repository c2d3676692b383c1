/*
 * Supplies ThemesApi by passing a Retrofit instance from its provider to ThemesModule's
 * provideThemesApi and returning the result. get() and the static provideThemesApi share that
 * single path, so a caller that already has a Retrofit can skip the provider.
 */
package ru.garsario.garsario.feature.themes.data;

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
public final class ThemesModule_ProvideThemesApiFactory implements Factory<ThemesApi> {
  private final Provider<Retrofit> retrofitProvider;

  private ThemesModule_ProvideThemesApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ThemesApi get() {
    return provideThemesApi(retrofitProvider.get());
  }

  public static ThemesModule_ProvideThemesApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ThemesModule_ProvideThemesApiFactory(retrofitProvider);
  }

  public static ThemesApi provideThemesApi(Retrofit retrofit) {
    // Dagger's precondition throws a NullPointerException if the module method returns null, so no
    // null ThemesApi can enter the graph.
    return Preconditions.checkNotNullFromProvides(ThemesModule.INSTANCE.provideThemesApi(retrofit));
  }
}
