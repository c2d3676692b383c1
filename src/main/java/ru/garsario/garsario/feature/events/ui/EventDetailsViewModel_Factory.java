/*
 * Supplies EventDetailsViewModel instances. get() pulls an EventsRepository from the stored
 * provider and passes it to newInstance, which invokes the constructor, so each call yields a new
 * view model.
 */
package ru.garsario.garsario.feature.events.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.events.data.EventsRepository;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class EventDetailsViewModel_Factory implements Factory<EventDetailsViewModel> {
  private final Provider<EventsRepository> repoProvider;

  // Only create() calls this constructor. The provider is stored unresolved and is queried later,
  // once per get(), not when the factory is built.
  private EventDetailsViewModel_Factory(Provider<EventsRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public EventDetailsViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static EventDetailsViewModel_Factory create(Provider<EventsRepository> repoProvider) {
    return new EventDetailsViewModel_Factory(repoProvider);
  }

  public static EventDetailsViewModel newInstance(EventsRepository repo) {
    return new EventDetailsViewModel(repo);
  }
}
