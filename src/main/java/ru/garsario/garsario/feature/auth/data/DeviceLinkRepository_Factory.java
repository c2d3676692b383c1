/*
 * Builds a DeviceLinkRepository from the device-link API and the AuthRepository, both held as
 * providers and resolved on each get(). newInstance simply calls the constructor. The constructor
 * is private, so create() is the way to obtain a factory. Because AuthRepository is an input,
 * building this repository also resolves the auth repository's own dependencies.
 */
package ru.garsario.garsario.feature.auth.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DeviceLinkRepository_Factory implements Factory<DeviceLinkRepository> {
  private final Provider<DeviceLinkApi> apiProvider;

  private final Provider<AuthRepository> authProvider;

  private DeviceLinkRepository_Factory(Provider<DeviceLinkApi> apiProvider,
      Provider<AuthRepository> authProvider) {
    this.apiProvider = apiProvider;
    this.authProvider = authProvider;
  }

  @Override
  public DeviceLinkRepository get() {
    // The API provider is resolved before the auth provider, matching the constructor's parameter
    // order.
    return newInstance(apiProvider.get(), authProvider.get());
  }

  public static DeviceLinkRepository_Factory create(Provider<DeviceLinkApi> apiProvider,
      Provider<AuthRepository> authProvider) {
    return new DeviceLinkRepository_Factory(apiProvider, authProvider);
  }

  public static DeviceLinkRepository newInstance(DeviceLinkApi api, AuthRepository auth) {
    return new DeviceLinkRepository(api, auth);
  }
}
