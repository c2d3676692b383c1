/*
 * Builds FormalTreeViewModel objects from three providers: a saved-state handle, the formal tree
 * repository and the app settings repository. create stores the providers without calling them.
 * Each later get call asks every provider for a value and passes the three values to newInstance,
 * which runs the view model constructor. The factory keeps no view model it has built, so two get
 * calls give two view models.
 */
package ru.garsario.garsario.feature.tree.formal.ui;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;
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
public final class FormalTreeViewModel_Factory implements Factory<FormalTreeViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<FormalTreeRepository> repoProvider;

  private final Provider<AppSettingsRepository> settingsProvider;

  private FormalTreeViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<FormalTreeRepository> repoProvider,
      Provider<AppSettingsRepository> settingsProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repoProvider = repoProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public FormalTreeViewModel get() {
    // Java evaluates the arguments left to right, so the saved state is fetched first; if a
    // provider throws, the providers after it are not asked.
    return newInstance(savedStateProvider.get(), repoProvider.get(), settingsProvider.get());
  }

  public static FormalTreeViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<FormalTreeRepository> repoProvider,
      Provider<AppSettingsRepository> settingsProvider) {
    return new FormalTreeViewModel_Factory(savedStateProvider, repoProvider, settingsProvider);
  }

  // Makes the same constructor call that get makes, for a caller that already holds the three
  // values.
  public static FormalTreeViewModel newInstance(SavedStateHandle savedState,
      FormalTreeRepository repo, AppSettingsRepository settings) {
    return new FormalTreeViewModel(savedState, repo, settings);
  }
}
