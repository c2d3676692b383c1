/*
 * Supplies PollArchiveViewModel instances. On each get call it resolves the stored PollsRepository
 * provider and hands the result to the constructor through newInstance.
 */
package ru.garsario.garsario.feature.voting.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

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
public final class PollArchiveViewModel_Factory implements Factory<PollArchiveViewModel> {
  private final Provider<PollsRepository> repoProvider;

  private PollArchiveViewModel_Factory(Provider<PollsRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public PollArchiveViewModel get() {
    // The provider is queried again on every call, so two calls produce two distinct view models.
    return newInstance(repoProvider.get());
  }

  public static PollArchiveViewModel_Factory create(Provider<PollsRepository> repoProvider) {
    return new PollArchiveViewModel_Factory(repoProvider);
  }

  // Lets code that already holds a repository build the view model without going through any
  // provider.
  public static PollArchiveViewModel newInstance(PollsRepository repo) {
    return new PollArchiveViewModel(repo);
  }
}
