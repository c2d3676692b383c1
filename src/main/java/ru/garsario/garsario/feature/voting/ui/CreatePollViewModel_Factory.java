/*
 * Builds CreatePollViewModel objects from a polls repository and the active family. create only
 * stores the two providers and resolves neither. Each later get call asks both providers for their
 * current values and passes them to newInstance, which calls the constructor.
 */
package ru.garsario.garsario.feature.voting.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.ActiveFamily;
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
public final class CreatePollViewModel_Factory implements Factory<CreatePollViewModel> {
  private final Provider<PollsRepository> repoProvider;

  private final Provider<ActiveFamily> activeFamilyProvider;

  // The constructor is private, so create is the only way to obtain a factory. Both providers stay
  // unresolved until get runs.
  private CreatePollViewModel_Factory(Provider<PollsRepository> repoProvider,
      Provider<ActiveFamily> activeFamilyProvider) {
    this.repoProvider = repoProvider;
    this.activeFamilyProvider = activeFamilyProvider;
  }

  @Override
  public CreatePollViewModel get() {
    // Java evaluates arguments left to right, so the repository is requested before the active
    // family. Each call returns a new view model.
    return newInstance(repoProvider.get(), activeFamilyProvider.get());
  }

  public static CreatePollViewModel_Factory create(Provider<PollsRepository> repoProvider,
      Provider<ActiveFamily> activeFamilyProvider) {
    return new CreatePollViewModel_Factory(repoProvider, activeFamilyProvider);
  }

  public static CreatePollViewModel newInstance(PollsRepository repo, ActiveFamily activeFamily) {
    return new CreatePollViewModel(repo, activeFamily);
  }
}
