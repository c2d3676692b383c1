/*
 * Exposes the EventsApi produced by EventsModule to the dependency graph. get() takes the Retrofit
 * instance from its provider and forwards it to provideEventsApi, which delegates to the module's
 * single INSTANCE object.
 */
package ru.garsario.garsario.feature.events.data;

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
public final class EventsModule_ProvideEventsApiFactory implements Factory<EventsApi> {
  private final Provider<Retrofit> retrofitProvider;

  private EventsModule_ProvideEventsApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public EventsApi get() {
    return provideEventsApi(retrofitProvider.get());
  }

  public static EventsModule_ProvideEventsApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new EventsModule_ProvideEventsApiFactory(retrofitProvider);
  }

  public static EventsApi provideEventsApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a null EventsApi fails here instead of at its first use elsewhere.
    return Preconditions.checkNotNullFromProvides(EventsModule.INSTANCE.provideEventsApi(retrofit));
  }
}
