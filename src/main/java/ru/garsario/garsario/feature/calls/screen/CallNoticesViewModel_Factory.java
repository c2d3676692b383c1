/*
 * Creates CallNoticesViewModel objects from a CallNotices provider and a CallApi provider. get()
 * reads both providers on every call and passes the values through newInstance() to the
 * constructor, so each call yields a new view model.
 */
package ru.garsario.garsario.feature.calls.screen;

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
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class CallNoticesViewModel_Factory implements Factory<CallNoticesViewModel> {
  private final Provider<CallNotices> noticesProvider;

  private final Provider<CallApi> callApiProvider;

  private CallNoticesViewModel_Factory(Provider<CallNotices> noticesProvider,
      Provider<CallApi> callApiProvider) {
    this.noticesProvider = noticesProvider;
    this.callApiProvider = callApiProvider;
  }

  @Override
  public CallNoticesViewModel get() {
    // noticesProvider is asked before callApiProvider. This class only forwards what the providers
    // return, so whether the notices object is shared depends on how its provider is bound.
    return newInstance(noticesProvider.get(), callApiProvider.get());
  }

  public static CallNoticesViewModel_Factory create(Provider<CallNotices> noticesProvider,
      Provider<CallApi> callApiProvider) {
    return new CallNoticesViewModel_Factory(noticesProvider, callApiProvider);
  }

  public static CallNoticesViewModel newInstance(CallNotices notices, CallApi callApi) {
    return new CallNoticesViewModel(notices, callApi);
  }
}
