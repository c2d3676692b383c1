/*
 * Supplies MissedCalls objects, each built from five dependencies. These are a MissedCallsApi,
 * which MissedCallsModule_ProvideMissedCallsApiFactory can supply, the socket service, the auth
 * repository, a CoroutineScope and token storage. Each dependency is read from its provider when
 * get is called and passed on through newInstance.
 */
package ru.garsario.garsario.feature.chats.ui.list;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

/**
 * Singleton scope metadata tells the component to share one MissedCalls, unlike the unscoped view
 * model factories that depend on it.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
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
public final class MissedCalls_Factory implements Factory<MissedCalls> {
  private final Provider<MissedCallsApi> apiProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<TokenStorage> tokensProvider;

  private MissedCalls_Factory(Provider<MissedCallsApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<TokenStorage> tokensProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
    this.authProvider = authProvider;
    this.scopeProvider = scopeProvider;
    this.tokensProvider = tokensProvider;
  }

  // Reads the five providers in constructor order. This method alone does not cache, so each
  // direct call builds a new MissedCalls, and sharing relies on the component applying the
  // Singleton scope.
  @Override
  public MissedCalls get() {
    return newInstance(apiProvider.get(), socketProvider.get(), authProvider.get(), scopeProvider.get(), tokensProvider.get());
  }

  // This is the only way to build the factory, because the constructor is private. The five
  // provider types differ, so misordered arguments fail to compile.
  public static MissedCalls_Factory create(Provider<MissedCallsApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<TokenStorage> tokensProvider) {
    return new MissedCalls_Factory(apiProvider, socketProvider, authProvider, scopeProvider, tokensProvider);
  }

  // Constructs MissedCalls straight from ready dependencies, bypassing providers and any scoping.
  public static MissedCalls newInstance(MissedCallsApi api, SocketService socket,
      AuthRepository auth, CoroutineScope scope, TokenStorage tokens) {
    return new MissedCalls(api, socket, auth, scope, tokens);
  }
}
