/*
 * Builds EventsViewModel from five dependencies: EventsRepository, ReadsRepository,
 * SectionProposals, AuthRepository and ActiveFamily. create() captures the providers, and get()
 * resolves all five in argument order and passes them to newInstance, which invokes the
 * constructor. The SectionProposals argument is obtained through its own provider, so whether view
 * models share one depends on how that provider is bound, not on this class.
 */
package ru.garsario.garsario.feature.events.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.ActiveFamily;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.events.common.SectionProposals;
import ru.garsario.garsario.feature.events.data.EventsRepository;
import ru.garsario.garsario.feature.reads.data.ReadsRepository;

/**
 * No scope or qualifier is recorded, and get() keeps nothing between calls, so two calls return
 * two distinct view models.
 */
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
public final class EventsViewModel_Factory implements Factory<EventsViewModel> {
  private final Provider<EventsRepository> repoProvider;

  private final Provider<ReadsRepository> readsProvider;

  private final Provider<SectionProposals> proposalsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ActiveFamily> activeFamilyProvider;

  private EventsViewModel_Factory(Provider<EventsRepository> repoProvider,
      Provider<ReadsRepository> readsProvider, Provider<SectionProposals> proposalsProvider,
      Provider<AuthRepository> authProvider, Provider<ActiveFamily> activeFamilyProvider) {
    this.repoProvider = repoProvider;
    this.readsProvider = readsProvider;
    this.proposalsProvider = proposalsProvider;
    this.authProvider = authProvider;
    this.activeFamilyProvider = activeFamilyProvider;
  }

  @Override
  public EventsViewModel get() {
    // The five providers are queried left to right. A change to the constructor's parameter list
    // has to appear here as well as in create() and newInstance, since all three pass the
    // dependencies in the same order.
    return newInstance(repoProvider.get(), readsProvider.get(), proposalsProvider.get(), authProvider.get(), activeFamilyProvider.get());
  }

  public static EventsViewModel_Factory create(Provider<EventsRepository> repoProvider,
      Provider<ReadsRepository> readsProvider, Provider<SectionProposals> proposalsProvider,
      Provider<AuthRepository> authProvider, Provider<ActiveFamily> activeFamilyProvider) {
    return new EventsViewModel_Factory(repoProvider, readsProvider, proposalsProvider, authProvider, activeFamilyProvider);
  }

  public static EventsViewModel newInstance(EventsRepository repo, ReadsRepository reads,
      SectionProposals proposals, AuthRepository auth, ActiveFamily activeFamily) {
    return new EventsViewModel(repo, reads, proposals, auth, activeFamily);
  }
}
