/*
 * Creates RuntimeDiagnostics from the runtime API, a diagnostic buffer, a deferred AuthRepository
 * provider and a CoroutineScope. The annotation records the ApplicationScope qualifier used by
 * this binding's dependencies. Like the uploader factory, get() resolves three dependencies
 * eagerly and forwards the AuthRepository provider untouched.
 */
package ru.garsario.garsario.core.runtime;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.feature.auth.data.AuthRepository;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
public final class RuntimeDiagnostics_Factory implements Factory<RuntimeDiagnostics> {
  private final Provider<RuntimeApi> apiProvider;

  private final Provider<DiagnosticBuffer> bufferProvider;

  private final Provider<AuthRepository> authProvider;

  /**
   * The diagnostics object receives exactly the scope this provider returns on each get(), so
   * cancelling that scope affects every instance built from it.
   */
  private final Provider<CoroutineScope> scopeProvider;

  private RuntimeDiagnostics_Factory(Provider<RuntimeApi> apiProvider,
      Provider<DiagnosticBuffer> bufferProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.apiProvider = apiProvider;
    this.bufferProvider = bufferProvider;
    this.authProvider = authProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public RuntimeDiagnostics get() {
    // AuthRepository goes in as a provider, so building the diagnostics never creates the
    // repository itself.
    return newInstance(apiProvider.get(), bufferProvider.get(), authProvider, scopeProvider.get());
  }

  public static RuntimeDiagnostics_Factory create(Provider<RuntimeApi> apiProvider,
      Provider<DiagnosticBuffer> bufferProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new RuntimeDiagnostics_Factory(apiProvider, bufferProvider, authProvider, scopeProvider);
  }

  public static RuntimeDiagnostics newInstance(RuntimeApi api, DiagnosticBuffer buffer,
      javax.inject.Provider<AuthRepository> auth, CoroutineScope scope) {
    return new RuntimeDiagnostics(api, buffer, auth, scope);
  }
}
