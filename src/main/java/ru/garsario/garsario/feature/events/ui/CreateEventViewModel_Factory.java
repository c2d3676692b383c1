/*
 * Produces CreateEventViewModel instances from an EventsRepository, a FamiliesRepository and the
 * ActiveFamily holder. On each call, get() fetches the three dependencies from their providers and
 * forwards them to newInstance, which calls the constructor. No instance is cached, which matches
 * the empty scope metadata.
 */
package ru.garsario.garsario.feature.events.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.ActiveFamily;
import ru.garsario.garsario.feature.events.data.EventsRepository;
import ru.garsario.garsario.feature.families.data.FamiliesRepository;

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
public final class CreateEventViewModel_Factory implements Factory<CreateEventViewModel> {
  private final Provider<EventsRepository> repoProvider;

  private final Provider<FamiliesRepository> familiesProvider;

  private final Provider<ActiveFamily> activeFamilyProvider;

  // The constructor is private, so instances come only from create(), which takes the providers in
  // the same order as the view model's constructor parameters.
  private CreateEventViewModel_Factory(Provider<EventsRepository> repoProvider,
      Provider<FamiliesRepository> familiesProvider, Provider<ActiveFamily> activeFamilyProvider) {
    this.repoProvider = repoProvider;
    this.familiesProvider = familiesProvider;
    this.activeFamilyProvider = activeFamilyProvider;
  }

  @Override
  public CreateEventViewModel get() {
    // Values are requested anew on every call, so a view model built later receives whatever the
    // ActiveFamily provider returns at that moment.
    return newInstance(repoProvider.get(), familiesProvider.get(), activeFamilyProvider.get());
  }

  public static CreateEventViewModel_Factory create(Provider<EventsRepository> repoProvider,
      Provider<FamiliesRepository> familiesProvider,
      Provider<ActiveFamily> activeFamilyProvider) {
    return new CreateEventViewModel_Factory(repoProvider, familiesProvider, activeFamilyProvider);
  }

  public static CreateEventViewModel newInstance(EventsRepository repo,
      FamiliesRepository families, ActiveFamily activeFamily) {
    return new CreateEventViewModel(repo, families, activeFamily);
  }
}
