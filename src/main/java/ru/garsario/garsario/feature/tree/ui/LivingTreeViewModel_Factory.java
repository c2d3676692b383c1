/*
 * Builds LivingTreeViewModel objects whose only dependency is the kin repository. create just
 * wraps the repository provider. Each get call asks that provider once and passes the result to
 * newInstance, so every call yields a new view model.
 */
package ru.garsario.garsario.feature.tree.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.tree.family.data.KinRepository;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class LivingTreeViewModel_Factory implements Factory<LivingTreeViewModel> {
  private final Provider<KinRepository> repoProvider;

  private LivingTreeViewModel_Factory(Provider<KinRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public LivingTreeViewModel get() {
    // The repository is fetched here on every call rather than when create runs, so the view model
    // gets whatever the provider returns at that moment.
    return newInstance(repoProvider.get());
  }

  public static LivingTreeViewModel_Factory create(Provider<KinRepository> repoProvider) {
    return new LivingTreeViewModel_Factory(repoProvider);
  }

  public static LivingTreeViewModel newInstance(KinRepository repo) {
    return new LivingTreeViewModel(repo);
  }
}
