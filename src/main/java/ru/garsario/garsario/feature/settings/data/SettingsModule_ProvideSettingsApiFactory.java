package ru.garsario.garsario.feature.settings.data;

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
    "KotlinInternalInJava",
    "cast"
})
public final class SettingsModule_ProvideSettingsApiFactory implements Factory<SettingsApi> {
  private final Provider<Retrofit> retrofitProvider;

  private SettingsModule_ProvideSettingsApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public SettingsApi get() {
    return provideSettingsApi(retrofitProvider.get());
  }

  public static SettingsModule_ProvideSettingsApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new SettingsModule_ProvideSettingsApiFactory(retrofitProvider);
  }

  public static SettingsApi provideSettingsApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException when the module method returns null,
    // so neither get nor this method ever hands out a null SettingsApi.
    return Preconditions.checkNotNullFromProvides(SettingsModule.INSTANCE.provideSettingsApi(retrofit));
  }
}
