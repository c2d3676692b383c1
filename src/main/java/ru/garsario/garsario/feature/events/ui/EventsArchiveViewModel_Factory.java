/*
 * Supplies EventsArchiveViewModel instances with an EventsRepository. get() resolves the
 * repository through the stored provider and hands it to newInstance, which calls the constructor
 * and gives a new view model per call.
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
public final class EventsArchiveViewModel_Factory implements Factory<EventsArchiveViewModel> {
  private final Provider<EventsRepository> repoProvider;

  private EventsArchiveViewModel_Factory(Provider<EventsRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public EventsArchiveViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static EventsArchiveViewModel_Factory create(Provider<EventsRepository> repoProvider) {
    return new EventsArchiveViewModel_Factory(repoProvider);
  }

  // This method is static, so the same construction step can be used directly with a ready
  // repository, bypassing the provider.
  public static EventsArchiveViewModel newInstance(EventsRepository repo) {
    return new EventsArchiveViewModel(repo);
  }
}
