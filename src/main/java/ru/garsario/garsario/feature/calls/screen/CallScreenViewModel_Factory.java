/*
 * Builds CallScreenViewModel objects from a CallRoute supplied by the caller plus eight injected
 * dependencies: saved state, call engine, screen presence, notices, mic watch, people source,
 * devices and contact names. Unlike the other factories in this package it does not implement
 * Factory, because get() needs a route argument that no provider supplies.
 * CallScreenViewModel_Factory_Impl wraps an instance of this class and forwards create(route) to
 * get(route).
 */
package ru.garsario.garsario.feature.calls.screen;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.DaggerGenerated;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.app.nav.CallRoute;
import ru.garsario.garsario.core.calls.devices.CallDevices;
import ru.garsario.garsario.core.calls.engine.CallEngine;
import ru.garsario.garsario.core.calls.mic.MicWatch;
import ru.garsario.garsario.feature.contacts.data.ContactNames;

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
public final class CallScreenViewModel_Factory {
  // Kept as a provider so that a SavedStateHandle is obtained for each view model on every get(),
  // rather than once for the factory.
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<CallEngine> engineProvider;

  private final Provider<CallScreenPresence> presenceProvider;

  private final Provider<CallNotices> noticesProvider;

  private final Provider<MicWatch> micWatchProvider;

  private final Provider<CallPeopleSource> peopleProvider;

  private final Provider<CallDevices> devicesProvider;

  private final Provider<ContactNames> contactNamesProvider;

  // The constructor is private, so instances come only from create(). The eight providers are
  // stored here and are not resolved until get() runs.
  private CallScreenViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<CallEngine> engineProvider, Provider<CallScreenPresence> presenceProvider,
      Provider<CallNotices> noticesProvider, Provider<MicWatch> micWatchProvider,
      Provider<CallPeopleSource> peopleProvider, Provider<CallDevices> devicesProvider,
      Provider<ContactNames> contactNamesProvider) {
    this.savedStateProvider = savedStateProvider;
    this.engineProvider = engineProvider;
    this.presenceProvider = presenceProvider;
    this.noticesProvider = noticesProvider;
    this.micWatchProvider = micWatchProvider;
    this.peopleProvider = peopleProvider;
    this.devicesProvider = devicesProvider;
    this.contactNamesProvider = contactNamesProvider;
  }

  // The route passes through unchanged as the first argument. The eight providers are then asked
  // left to right in field order, and every call yields a new view model.
  public CallScreenViewModel get(CallRoute route) {
    return newInstance(route, savedStateProvider.get(), engineProvider.get(), presenceProvider.get(), noticesProvider.get(), micWatchProvider.get(), peopleProvider.get(), devicesProvider.get(), contactNamesProvider.get());
  }

  public static CallScreenViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<CallEngine> engineProvider, Provider<CallScreenPresence> presenceProvider,
      Provider<CallNotices> noticesProvider, Provider<MicWatch> micWatchProvider,
      Provider<CallPeopleSource> peopleProvider, Provider<CallDevices> devicesProvider,
      Provider<ContactNames> contactNamesProvider) {
    return new CallScreenViewModel_Factory(savedStateProvider, engineProvider, presenceProvider, noticesProvider, micWatchProvider, peopleProvider, devicesProvider, contactNamesProvider);
  }

  // Parameter order here must match the constructor's. The route comes first and is the only value
  // not drawn from a provider.
  public static CallScreenViewModel newInstance(CallRoute route, SavedStateHandle savedState,
      CallEngine engine, CallScreenPresence presence, CallNotices notices, MicWatch micWatch,
      CallPeopleSource people, CallDevices devices, ContactNames contactNames) {
    return new CallScreenViewModel(route, savedState, engine, presence, notices, micWatch, people, devices, contactNames);
  }
}
