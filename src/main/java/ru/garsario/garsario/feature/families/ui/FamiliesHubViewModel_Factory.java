/*
 * Supplies a FamiliesHubViewModel whose only dependency is a FamiliesRepository. create() wraps
 * the repository provider, get() fetches one repository and passes it to newInstance, and
 * newInstance calls the constructor directly. No scope is recorded and nothing is cached, so two
 * get() calls give two distinct view models.
 */
package ru.garsario.garsario.feature.families.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.families.data.FamiliesRepository;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FamiliesHubViewModel_Factory implements Factory<FamiliesHubViewModel> {
  private final Provider<FamiliesRepository> repoProvider;

  private FamiliesHubViewModel_Factory(Provider<FamiliesRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public FamiliesHubViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static FamiliesHubViewModel_Factory create(Provider<FamiliesRepository> repoProvider) {
    return new FamiliesHubViewModel_Factory(repoProvider);
  }

  public static FamiliesHubViewModel newInstance(FamiliesRepository repo) {
    return new FamiliesHubViewModel(repo);
  }
}
