/*
 * Builds FamilySettingsViewModel objects from a provider for a saved-state handle and a provider
 * for the kin repository. create keeps both providers as given, and only get resolves them, the
 * handle first and then the repository. get hands the two values to newInstance, which calls the
 * view model constructor directly. Nothing is cached here, so each get returns a new view model.
 */
package ru.garsario.garsario.feature.tree.ui;

import androidx.lifecycle.SavedStateHandle;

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
public final class FamilySettingsViewModel_Factory implements Factory<FamilySettingsViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<KinRepository> repoProvider;

  private FamilySettingsViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<KinRepository> repoProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repoProvider = repoProvider;
  }

  @Override
  public FamilySettingsViewModel get() {
    return newInstance(savedStateHandleProvider.get(), repoProvider.get());
  }

  public static FamilySettingsViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<KinRepository> repoProvider) {
    return new FamilySettingsViewModel_Factory(savedStateHandleProvider, repoProvider);
  }

  // Has no providers, so it can be called with a handle and a repository obtained elsewhere.
  public static FamilySettingsViewModel newInstance(SavedStateHandle savedStateHandle,
      KinRepository repo) {
    return new FamilySettingsViewModel(savedStateHandle, repo);
  }
}
