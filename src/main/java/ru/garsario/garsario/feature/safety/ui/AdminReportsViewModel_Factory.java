/*
 * Builds AdminReportsViewModel objects for Dagger. The create method stores a provider of
 * SafetyRepository, and each get call asks that provider for a repository and passes it to
 * newInstance, which calls the constructor. Nothing is cached here, so every get returns a new
 * view model.
 */
package ru.garsario.garsario.feature.safety.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.safety.data.SafetyRepository;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AdminReportsViewModel_Factory implements Factory<AdminReportsViewModel> {
  private final Provider<SafetyRepository> safetyProvider;

  private AdminReportsViewModel_Factory(Provider<SafetyRepository> safetyProvider) {
    this.safetyProvider = safetyProvider;
  }

  @Override
  public AdminReportsViewModel get() {
    // The repository is fetched on each call, not at create time, so the provider's own binding
    // decides whether view models share one repository.
    return newInstance(safetyProvider.get());
  }

  public static AdminReportsViewModel_Factory create(Provider<SafetyRepository> safetyProvider) {
    return new AdminReportsViewModel_Factory(safetyProvider);
  }

  public static AdminReportsViewModel newInstance(SafetyRepository safety) {
    return new AdminReportsViewModel(safety);
  }
}
