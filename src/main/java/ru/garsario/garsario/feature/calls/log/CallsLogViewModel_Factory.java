/*
 * Produces CallsLogViewModel objects that combine the call log repository, the call API and
 * contact names. Each get resolves the three providers and passes them through newInstance to the
 * constructor. Nothing is cached, so each call returns a new view model.
 */
package ru.garsario.garsario.feature.calls.log;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.feature.contacts.data.ContactNames;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class CallsLogViewModel_Factory implements Factory<CallsLogViewModel> {
  private final Provider<CallsLogRepository> repoProvider;

  private final Provider<CallApi> callsProvider;

  private final Provider<ContactNames> contactNamesProvider;

  private CallsLogViewModel_Factory(Provider<CallsLogRepository> repoProvider,
      Provider<CallApi> callsProvider, Provider<ContactNames> contactNamesProvider) {
    this.repoProvider = repoProvider;
    this.callsProvider = callsProvider;
    this.contactNamesProvider = contactNamesProvider;
  }

  @Override
  public CallsLogViewModel get() {
    // Each provider is called once per get. Whether the repository, call API and names are shared
    // between view models depends on the providers given to create, not on this class.
    return newInstance(repoProvider.get(), callsProvider.get(), contactNamesProvider.get());
  }

  public static CallsLogViewModel_Factory create(Provider<CallsLogRepository> repoProvider,
      Provider<CallApi> callsProvider, Provider<ContactNames> contactNamesProvider) {
    return new CallsLogViewModel_Factory(repoProvider, callsProvider, contactNamesProvider);
  }

  /**
   * Builds the view model from values already in hand, skipping the providers.
   */
  public static CallsLogViewModel newInstance(CallsLogRepository repo, CallApi calls,
      ContactNames contactNames) {
    return new CallsLogViewModel(repo, calls, contactNames);
  }
}
