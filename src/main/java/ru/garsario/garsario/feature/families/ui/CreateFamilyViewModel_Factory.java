/*
 * Produces a CreateFamilyViewModel from a FamiliesRepository and an AuthRepository. create()
 * stores the two providers, and each get() asks both for a value, repository first, then hands
 * them to newInstance, which calls the constructor. The empty scope metadata means no instance is
 * kept, so each get() yields a separate view model.
 */
package ru.garsario.garsario.feature.families.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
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
public final class CreateFamilyViewModel_Factory implements Factory<CreateFamilyViewModel> {
  private final Provider<FamiliesRepository> repoProvider;

  private final Provider<AuthRepository> authProvider;

  private CreateFamilyViewModel_Factory(Provider<FamiliesRepository> repoProvider,
      Provider<AuthRepository> authProvider) {
    this.repoProvider = repoProvider;
    this.authProvider = authProvider;
  }

  @Override
  public CreateFamilyViewModel get() {
    // If either provider fails, no view model is created. When the repository provider throws, the
    // auth provider is never consulted.
    return newInstance(repoProvider.get(), authProvider.get());
  }

  public static CreateFamilyViewModel_Factory create(Provider<FamiliesRepository> repoProvider,
      Provider<AuthRepository> authProvider) {
    return new CreateFamilyViewModel_Factory(repoProvider, authProvider);
  }

  public static CreateFamilyViewModel newInstance(FamiliesRepository repo, AuthRepository auth) {
    return new CreateFamilyViewModel(repo, auth);
  }
}
