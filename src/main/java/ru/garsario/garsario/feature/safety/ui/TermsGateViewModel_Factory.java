package ru.garsario.garsario.feature.safety.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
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
public final class TermsGateViewModel_Factory implements Factory<TermsGateViewModel> {
  private final Provider<SafetyRepository> safetyProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  private TermsGateViewModel_Factory(Provider<SafetyRepository> safetyProvider,
      Provider<AuthRepository> authProvider, Provider<CoroutineScope> appScopeProvider) {
    this.safetyProvider = safetyProvider;
    this.authProvider = authProvider;
    this.appScopeProvider = appScopeProvider;
  }

  @Override
  public TermsGateViewModel get() {
    // Arguments are requested left to right, safety, auth, then app scope, the same order
    // newInstance and the constructor expect.
    return newInstance(safetyProvider.get(), authProvider.get(), appScopeProvider.get());
  }

  public static TermsGateViewModel_Factory create(Provider<SafetyRepository> safetyProvider,
      Provider<AuthRepository> authProvider, Provider<CoroutineScope> appScopeProvider) {
    return new TermsGateViewModel_Factory(safetyProvider, authProvider, appScopeProvider);
  }

  public static TermsGateViewModel newInstance(SafetyRepository safety, AuthRepository auth,
      CoroutineScope appScope) {
    return new TermsGateViewModel(safety, auth, appScope);
  }
}
