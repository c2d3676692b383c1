package ru.garsario.garsario.feature.safety.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.feature.safety.data.SafetyRepository;

@ScopeMetadata
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DeleteAccountViewModel_Factory implements Factory<DeleteAccountViewModel> {
  private final Provider<SafetyRepository> safetyProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  private DeleteAccountViewModel_Factory(Provider<SafetyRepository> safetyProvider,
      Provider<CoroutineScope> appScopeProvider) {
    this.safetyProvider = safetyProvider;
    this.appScopeProvider = appScopeProvider;
  }

  @Override
  public DeleteAccountViewModel get() {
    // The scope is requested again on every get, together with the repository.
    return newInstance(safetyProvider.get(), appScopeProvider.get());
  }

  public static DeleteAccountViewModel_Factory create(Provider<SafetyRepository> safetyProvider,
      Provider<CoroutineScope> appScopeProvider) {
    return new DeleteAccountViewModel_Factory(safetyProvider, appScopeProvider);
  }

  public static DeleteAccountViewModel newInstance(SafetyRepository safety, CoroutineScope appScope) {
    return new DeleteAccountViewModel(safety, appScope);
  }
}
