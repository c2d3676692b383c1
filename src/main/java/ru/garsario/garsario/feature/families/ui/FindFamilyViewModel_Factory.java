/*
 * Supplies a FindFamilyViewModel from a single FamiliesRepository provider. get() fetches one
 * repository and passes it to newInstance, which calls the constructor. No scope is recorded and
 * no instance is stored, so each get() returns a new view model.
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
public final class FindFamilyViewModel_Factory implements Factory<FindFamilyViewModel> {
  private final Provider<FamiliesRepository> repoProvider;

  private FindFamilyViewModel_Factory(Provider<FamiliesRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public FindFamilyViewModel get() {
    // A failure from the repository provider reaches the caller unchanged, and no view model is
    // created.
    return newInstance(repoProvider.get());
  }

  public static FindFamilyViewModel_Factory create(Provider<FamiliesRepository> repoProvider) {
    return new FindFamilyViewModel_Factory(repoProvider);
  }

  public static FindFamilyViewModel newInstance(FamiliesRepository repo) {
    return new FindFamilyViewModel(repo);
  }
}
