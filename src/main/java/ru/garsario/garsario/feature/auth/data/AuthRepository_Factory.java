/*
 * Creates the AuthRepository from the auth API, token storage, session events, a set of
 * SessionHooks and a coroutine scope, each held as a provider. get() resolves all five at call
 * time and hands them to newInstance, which calls the constructor directly. The qualifier metadata
 * records ApplicationScope among its inputs, so one dependency is bound under that qualifier
 * rather than as an unqualified binding.
 */
package ru.garsario.garsario.feature.auth.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.util.Set;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.api.SessionEvents;
import ru.garsario.garsario.core.api.TokenStorage;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AuthRepository_Factory implements Factory<AuthRepository> {
  private final Provider<AuthApi> apiProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<SessionEvents> sessionProvider;

  // The hooks arrive as one Set, so every SessionHooks binding in that set reaches the repository
  // together. If nothing is bound into it, the empty set is passed as is.
  private final Provider<Set<SessionHooks>> hooksProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private AuthRepository_Factory(Provider<AuthApi> apiProvider,
      Provider<TokenStorage> tokensProvider, Provider<SessionEvents> sessionProvider,
      Provider<Set<SessionHooks>> hooksProvider, Provider<CoroutineScope> scopeProvider) {
    this.apiProvider = apiProvider;
    this.tokensProvider = tokensProvider;
    this.sessionProvider = sessionProvider;
    this.hooksProvider = hooksProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public AuthRepository get() {
    // The five providers are resolved left to right in constructor order, and a new repository is
    // built on every call.
    return newInstance(apiProvider.get(), tokensProvider.get(), sessionProvider.get(), hooksProvider.get(), scopeProvider.get());
  }

  public static AuthRepository_Factory create(Provider<AuthApi> apiProvider,
      Provider<TokenStorage> tokensProvider, Provider<SessionEvents> sessionProvider,
      Provider<Set<SessionHooks>> hooksProvider, Provider<CoroutineScope> scopeProvider) {
    return new AuthRepository_Factory(apiProvider, tokensProvider, sessionProvider, hooksProvider, scopeProvider);
  }

  public static AuthRepository newInstance(AuthApi api, TokenStorage tokens, SessionEvents session,
      Set<SessionHooks> hooks, CoroutineScope scope) {
    return new AuthRepository(api, tokens, session, hooks, scope);
  }
}
