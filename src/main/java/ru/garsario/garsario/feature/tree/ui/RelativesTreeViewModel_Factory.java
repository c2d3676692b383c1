/*
 * Builds RelativesTreeViewModel objects from a kin repository provider. get pulls one repository
 * from the stored provider and passes it to newInstance, which calls the constructor. The factory
 * holds no view model, so repeated get calls construct separate instances.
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
public final class RelativesTreeViewModel_Factory implements Factory<RelativesTreeViewModel> {
  // Is set once by the private constructor and read on each get call, never at creation.
  private final Provider<KinRepository> repoProvider;

  private RelativesTreeViewModel_Factory(Provider<KinRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public RelativesTreeViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static RelativesTreeViewModel_Factory create(Provider<KinRepository> repoProvider) {
    return new RelativesTreeViewModel_Factory(repoProvider);
  }

  public static RelativesTreeViewModel newInstance(KinRepository repo) {
    return new RelativesTreeViewModel(repo);
  }
}
