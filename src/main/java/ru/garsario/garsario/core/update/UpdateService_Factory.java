/*
 * Produces UpdateService from three dependencies: the UpdateApi, an OkHttp client and a coroutine
 * scope. create() wraps the three providers, and get() resolves them in that order before
 * delegating to newInstance(), the one place the constructor is called. Nothing is cached here,
 * and the Singleton scope metadata is the only sign that a single instance is meant to be shared.
 */
package ru.garsario.garsario.core.update;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({
    "javax.inject.Named",
    "ru.garsario.garsario.core.di.ApplicationScope"
})
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class UpdateService_Factory implements Factory<UpdateService> {
  private final Provider<UpdateApi> apiProvider;

  private final Provider<OkHttpClient> httpProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private UpdateService_Factory(Provider<UpdateApi> apiProvider, Provider<OkHttpClient> httpProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.apiProvider = apiProvider;
    this.httpProvider = httpProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public UpdateService get() {
    // Each call resolves all three providers and builds a new UpdateService, so any sharing has to
    // come from how this factory is wrapped.
    return newInstance(apiProvider.get(), httpProvider.get(), scopeProvider.get());
  }

  public static UpdateService_Factory create(Provider<UpdateApi> apiProvider,
      Provider<OkHttpClient> httpProvider, Provider<CoroutineScope> scopeProvider) {
    return new UpdateService_Factory(apiProvider, httpProvider, scopeProvider);
  }

  // Builds the service directly from values already at hand, with the API, client and scope in
  // constructor order.
  public static UpdateService newInstance(UpdateApi api, OkHttpClient http, CoroutineScope scope) {
    return new UpdateService(api, http, scope);
  }
}
