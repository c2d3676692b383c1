/*
 * Supplies the announcements API to the Dagger graph by taking a Retrofit instance from its
 * provider and passing it to the module's provideAnnouncementsApi. get() fetches Retrofit from the
 * provider on every call and hands it to the static provideAnnouncementsApi, which rejects a null
 * result. The Singleton scope is only recorded as metadata, because this class keeps no instance
 * between calls.
 */
package ru.garsario.garsario.feature.announcements.data;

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
public final class AnnouncementsModule_ProvideAnnouncementsApiFactory implements Factory<AnnouncementsApi> {
  private final Provider<Retrofit> retrofitProvider;

  private AnnouncementsModule_ProvideAnnouncementsApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AnnouncementsApi get() {
    return provideAnnouncementsApi(retrofitProvider.get());
  }

  public static AnnouncementsModule_ProvideAnnouncementsApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new AnnouncementsModule_ProvideAnnouncementsApiFactory(retrofitProvider);
  }

  public static AnnouncementsApi provideAnnouncementsApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null. A null
    // API therefore fails here, at injection, rather than later at its first use.
    return Preconditions.checkNotNullFromProvides(AnnouncementsModule.INSTANCE.provideAnnouncementsApi(retrofit));
  }
}
