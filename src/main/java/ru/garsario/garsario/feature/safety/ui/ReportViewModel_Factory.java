package ru.garsario.garsario.feature.safety.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.safety.data.ReportedContent;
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
public final class ReportViewModel_Factory implements Factory<ReportViewModel> {
  private final Provider<SafetyRepository> safetyProvider;

  // ReportedContent is resolved through the graph like the repositories, so any component using
  // this factory needs a binding for it.
  private final Provider<ReportedContent> reportedProvider;

  private final Provider<AuthRepository> authProvider;

  private ReportViewModel_Factory(Provider<SafetyRepository> safetyProvider,
      Provider<ReportedContent> reportedProvider, Provider<AuthRepository> authProvider) {
    this.safetyProvider = safetyProvider;
    this.reportedProvider = reportedProvider;
    this.authProvider = authProvider;
  }

  @Override
  public ReportViewModel get() {
    // Java evaluates these left to right: safety, then reported content, then auth, matching the
    // constructor's parameter order.
    return newInstance(safetyProvider.get(), reportedProvider.get(), authProvider.get());
  }

  public static ReportViewModel_Factory create(Provider<SafetyRepository> safetyProvider,
      Provider<ReportedContent> reportedProvider, Provider<AuthRepository> authProvider) {
    return new ReportViewModel_Factory(safetyProvider, reportedProvider, authProvider);
  }

  public static ReportViewModel newInstance(SafetyRepository safety, ReportedContent reported,
      AuthRepository auth) {
    return new ReportViewModel(safety, reported, auth);
  }
}
