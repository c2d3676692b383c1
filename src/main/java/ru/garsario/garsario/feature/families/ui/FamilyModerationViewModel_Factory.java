/*
 * Builds a FamilyModerationViewModel from a SavedStateHandle, the FamiliesRepository and the
 * FormalTreeRepository. The factory holds three providers, set once by create(). Each get() draws
 * one value from each provider, in that order, and passes them to newInstance, which invokes the
 * constructor. Nothing is scoped or cached here, so separate get() calls give separate view
 * models, each receiving whatever handle the saved-state provider returns at that moment.
 */
package ru.garsario.garsario.feature.families.ui;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.families.data.FamiliesRepository;
import ru.garsario.garsario.feature.tree.formal.data.FormalTreeRepository;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FamilyModerationViewModel_Factory implements Factory<FamilyModerationViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<FamiliesRepository> familiesProvider;

  private final Provider<FormalTreeRepository> treeProvider;

  private FamilyModerationViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<FamiliesRepository> familiesProvider, Provider<FormalTreeRepository> treeProvider) {
    this.savedStateProvider = savedStateProvider;
    this.familiesProvider = familiesProvider;
    this.treeProvider = treeProvider;
  }

  @Override
  public FamilyModerationViewModel get() {
    return newInstance(savedStateProvider.get(), familiesProvider.get(), treeProvider.get());
  }

  public static FamilyModerationViewModel_Factory create(
      Provider<SavedStateHandle> savedStateProvider, Provider<FamiliesRepository> familiesProvider,
      Provider<FormalTreeRepository> treeProvider) {
    return new FamilyModerationViewModel_Factory(savedStateProvider, familiesProvider, treeProvider);
  }

  // Takes the three dependencies already resolved, so no provider is involved. The argument order
  // must match the constructor: saved state, then the families repository, then the tree
  // repository.
  public static FamilyModerationViewModel newInstance(SavedStateHandle savedState,
      FamiliesRepository families, FormalTreeRepository tree) {
    return new FamilyModerationViewModel(savedState, families, tree);
  }
}
