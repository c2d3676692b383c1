/*
 * Creates VotingViewModel instances from five dependencies: polls, reads, section proposals,
 * authentication and the active family. create stores one provider per dependency without
 * resolving any of them. get then resolves all five and passes them to newInstance, which calls
 * the constructor with the same positional order. The parameter order in create, the private
 * constructor, get and newInstance has to stay aligned with the view model's constructor.
 */
package ru.garsario.garsario.feature.voting.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.ActiveFamily;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.events.common.SectionProposals;
import ru.garsario.garsario.feature.reads.data.ReadsRepository;
import ru.garsario.garsario.feature.voting.data.PollsRepository;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class VotingViewModel_Factory implements Factory<VotingViewModel> {
  private final Provider<PollsRepository> repoProvider;

  private final Provider<ReadsRepository> readsProvider;

  private final Provider<SectionProposals> proposalsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ActiveFamily> activeFamilyProvider;

  // All five fields are final and assigned exactly once here. Because the constructor is private,
  // create is the only way to build the factory.
  private VotingViewModel_Factory(Provider<PollsRepository> repoProvider,
      Provider<ReadsRepository> readsProvider, Provider<SectionProposals> proposalsProvider,
      Provider<AuthRepository> authProvider, Provider<ActiveFamily> activeFamilyProvider) {
    this.repoProvider = repoProvider;
    this.readsProvider = readsProvider;
    this.proposalsProvider = proposalsProvider;
    this.authProvider = authProvider;
    this.activeFamilyProvider = activeFamilyProvider;
  }

  @Override
  public VotingViewModel get() {
    // Arguments are evaluated left to right, so the providers are asked in the order repo, reads,
    // proposals, auth, active family. A fresh view model is returned per call.
    return newInstance(repoProvider.get(), readsProvider.get(), proposalsProvider.get(), authProvider.get(), activeFamilyProvider.get());
  }

  public static VotingViewModel_Factory create(Provider<PollsRepository> repoProvider,
      Provider<ReadsRepository> readsProvider, Provider<SectionProposals> proposalsProvider,
      Provider<AuthRepository> authProvider, Provider<ActiveFamily> activeFamilyProvider) {
    return new VotingViewModel_Factory(repoProvider, readsProvider, proposalsProvider, authProvider, activeFamilyProvider);
  }

  // Direct construction path for callers that already have all five dependencies, bypassing the
  // providers entirely.
  public static VotingViewModel newInstance(PollsRepository repo, ReadsRepository reads,
      SectionProposals proposals, AuthRepository auth, ActiveFamily activeFamily) {
    return new VotingViewModel(repo, reads, proposals, auth, activeFamily);
  }
}
