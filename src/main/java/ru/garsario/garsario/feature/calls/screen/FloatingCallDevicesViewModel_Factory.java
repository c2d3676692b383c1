/*
 * Creates FloatingCallDevicesViewModel objects, each given the CallDevices value that its single
 * provider returns when get() is called.
 */
package ru.garsario.garsario.feature.calls.screen;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.calls.devices.CallDevices;

/**
 * No scope is recorded, and get() builds a new view model on every call. Two calls therefore yield
 * two distinct view models; whether they share a CallDevices depends on that provider.
 */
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
public final class FloatingCallDevicesViewModel_Factory implements Factory<FloatingCallDevicesViewModel> {
  private final Provider<CallDevices> devicesProvider;

  private FloatingCallDevicesViewModel_Factory(Provider<CallDevices> devicesProvider) {
    this.devicesProvider = devicesProvider;
  }

  @Override
  public FloatingCallDevicesViewModel get() {
    return newInstance(devicesProvider.get());
  }

  // The constructor is private, so this method is the only way to get a factory. It stores the
  // provider and resolves nothing until get() is called.
  public static FloatingCallDevicesViewModel_Factory create(
      Provider<CallDevices> devicesProvider) {
    return new FloatingCallDevicesViewModel_Factory(devicesProvider);
  }

  public static FloatingCallDevicesViewModel newInstance(CallDevices devices) {
    return new FloatingCallDevicesViewModel(devices);
  }
}
