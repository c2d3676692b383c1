/*
 * Assembles ResumableUploader instances from four dependencies held as providers. Each get()
 * resolves the runtime API, the diagnostic buffer and the token storage immediately. It passes the
 * AuthRepository provider through unresolved, so the uploader gets a way to fetch the repository
 * later instead of an instance. newInstance() is the plain constructor call and mirrors that split
 * in its parameter types.
 */
package ru.garsario.garsario.core.runtime;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class ResumableUploader_Factory implements Factory<ResumableUploader> {
  private final Provider<RuntimeApi> apiProvider;

  /**
   * Never queried here; the provider object itself reaches the uploader's constructor.
   */
  private final Provider<AuthRepository> authProvider;

  private final Provider<DiagnosticBuffer> diagnosticsProvider;

  private final Provider<TokenStorage> tokensProvider;

  private ResumableUploader_Factory(Provider<RuntimeApi> apiProvider,
      Provider<AuthRepository> authProvider, Provider<DiagnosticBuffer> diagnosticsProvider,
      Provider<TokenStorage> tokensProvider) {
    this.apiProvider = apiProvider;
    this.authProvider = authProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public ResumableUploader get() {
    // Arguments are evaluated left to right. If one provider throws, the providers after it are
    // not queried and no uploader is built.
    return newInstance(apiProvider.get(), authProvider, diagnosticsProvider.get(), tokensProvider.get());
  }

  public static ResumableUploader_Factory create(Provider<RuntimeApi> apiProvider,
      Provider<AuthRepository> authProvider, Provider<DiagnosticBuffer> diagnosticsProvider,
      Provider<TokenStorage> tokensProvider) {
    return new ResumableUploader_Factory(apiProvider, authProvider, diagnosticsProvider, tokensProvider);
  }

  public static ResumableUploader newInstance(RuntimeApi api,
      javax.inject.Provider<AuthRepository> auth, DiagnosticBuffer diagnostics,
      TokenStorage tokens) {
    return new ResumableUploader(api, auth, diagnostics, tokens);
  }
}
