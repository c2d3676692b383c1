/*
 * Creates PollDetailsViewModel objects. It keeps a PollsRepository provider from create and, on
 * every get, resolves it and forwards the repository to newInstance.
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
public final class PollDetailsViewModel_Factory implements Factory<PollDetailsViewModel> {
  private final Provider<PollsRepository> repoProvider;

  private PollDetailsViewModel_Factory(Provider<PollsRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public PollDetailsViewModel get() {
    // Resolution happens here rather than in create, so the repository is fetched only when a view
    // model is actually requested.
    return newInstance(repoProvider.get());
  }

  public static PollDetailsViewModel_Factory create(Provider<PollsRepository> repoProvider) {
    return new PollDetailsViewModel_Factory(repoProvider);
  }

  // Direct construction path that skips the provider for callers that already have a repository.
  public static PollDetailsViewModel newInstance(PollsRepository repo) {
    return new PollDetailsViewModel(repo);
  }
}
