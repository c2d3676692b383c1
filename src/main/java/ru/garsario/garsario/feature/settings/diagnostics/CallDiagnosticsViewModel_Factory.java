package ru.garsario.garsario.feature.settings.diagnostics;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.calls.log.CallLog;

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
public final class CallDiagnosticsViewModel_Factory implements Factory<CallDiagnosticsViewModel> {
  private final Provider<CallLog> callLogProvider;

  private CallDiagnosticsViewModel_Factory(Provider<CallLog> callLogProvider) {
    this.callLogProvider = callLogProvider;
  }

  @Override
  public CallDiagnosticsViewModel get() {
    // The log is fetched per call, so its provider's binding decides whether view models share one
    // log.
    return newInstance(callLogProvider.get());
  }

  public static CallDiagnosticsViewModel_Factory create(Provider<CallLog> callLogProvider) {
    return new CallDiagnosticsViewModel_Factory(callLogProvider);
  }

  public static CallDiagnosticsViewModel newInstance(CallLog callLog) {
    return new CallDiagnosticsViewModel(callLog);
  }
}
