/*
 * Builds SocketService objects from an OkHttpClient, a TokenStorage, a NetWatch, an AppVisibility
 * and a coroutine scope. create() captures one Provider per dependency. get() resolves all five at
 * call time and hands them, by position, to newInstance(), which runs the constructor. Nothing is
 * cached here, so each get() makes a new SocketService.
 */
package ru.garsario.garsario.core.realtime;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.net.NetWatch;
import ru.garsario.garsario.core.push.AppVisibility;

@ScopeMetadata(value = "javax.inject.Singleton")
@QualifierMetadata(value = {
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
public final class SocketService_Factory implements Factory<SocketService> {
  private final Provider<OkHttpClient> bareProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<NetWatch> netWatchProvider;

  private final Provider<AppVisibility> visibilityProvider;

  private final Provider<CoroutineScope> scopeProvider;

  // Private, so wiring goes through create(). The argument order mirrors newInstance() and the
  // SocketService constructor, and all three must change together.
  private SocketService_Factory(Provider<OkHttpClient> bareProvider,
      Provider<TokenStorage> tokensProvider, Provider<NetWatch> netWatchProvider,
      Provider<AppVisibility> visibilityProvider, Provider<CoroutineScope> scopeProvider) {
    this.bareProvider = bareProvider;
    this.tokensProvider = tokensProvider;
    this.netWatchProvider = netWatchProvider;
    this.visibilityProvider = visibilityProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public SocketService get() {
    // Each provider is asked once per call, in constructor order. If any provider throws, the
    // exception propagates, and no SocketService is created.
    return newInstance(bareProvider.get(), tokensProvider.get(), netWatchProvider.get(), visibilityProvider.get(), scopeProvider.get());
  }

  // Stores the providers without invoking them, so building the factory triggers no dependency
  // creation.
  public static SocketService_Factory create(Provider<OkHttpClient> bareProvider,
      Provider<TokenStorage> tokensProvider, Provider<NetWatch> netWatchProvider,
      Provider<AppVisibility> visibilityProvider, Provider<CoroutineScope> scopeProvider) {
    return new SocketService_Factory(bareProvider, tokensProvider, netWatchProvider, visibilityProvider, scopeProvider);
  }

  // Lets callers that already hold the dependencies build a SocketService without providers. get()
  // also goes through here.
  public static SocketService newInstance(OkHttpClient bare, TokenStorage tokens,
      NetWatch netWatch, AppVisibility visibility, CoroutineScope scope) {
    return new SocketService(bare, tokens, netWatch, visibility, scope);
  }
}
