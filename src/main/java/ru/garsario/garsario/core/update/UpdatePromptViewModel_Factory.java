/*
 * Constructs UpdatePromptViewModel from an UpdateService provider and a CallApi provider. Unlike
 * the Singleton-marked update factories beside it, its scope metadata is empty, so it declares no
 * scope. Each get() resolves both providers and builds a fresh view model through newInstance().
 */
package ru.garsario.garsario.core.update;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.calls.CallApi;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class UpdatePromptViewModel_Factory implements Factory<UpdatePromptViewModel> {
  private final Provider<UpdateService> serviceProvider;

  private final Provider<CallApi> callsProvider;

  private UpdatePromptViewModel_Factory(Provider<UpdateService> serviceProvider,
      Provider<CallApi> callsProvider) {
    this.serviceProvider = serviceProvider;
    this.callsProvider = callsProvider;
  }

  @Override
  public UpdatePromptViewModel get() {
    // The service is resolved before the call API, matching the constructor's parameter order, and
    // a new view model is returned every time.
    return newInstance(serviceProvider.get(), callsProvider.get());
  }

  public static UpdatePromptViewModel_Factory create(Provider<UpdateService> serviceProvider,
      Provider<CallApi> callsProvider) {
    return new UpdatePromptViewModel_Factory(serviceProvider, callsProvider);
  }

  public static UpdatePromptViewModel newInstance(UpdateService service, CallApi calls) {
    return new UpdatePromptViewModel(service, calls);
  }
}
