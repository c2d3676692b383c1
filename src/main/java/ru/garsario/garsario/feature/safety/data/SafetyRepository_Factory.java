/*
 * Builds a SafetyRepository from the safety API, the auth API and repository, a ReportedContent
 * instance, the socket service and a coroutine scope. create() only stores the six providers;
 * get() resolves each one once, in constructor order, and passes them to newInstance, which calls
 * the constructor, so every get() yields a new repository.
 */
package ru.garsario.garsario.feature.safety.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.feature.auth.data.AuthApi;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SafetyRepository_Factory implements Factory<SafetyRepository> {
  private final Provider<SafetyApi> apiProvider;

  private final Provider<AuthApi> authApiProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ReportedContent> reportedProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private SafetyRepository_Factory(Provider<SafetyApi> apiProvider,
      Provider<AuthApi> authApiProvider, Provider<AuthRepository> authProvider,
      Provider<ReportedContent> reportedProvider, Provider<SocketService> socketProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.apiProvider = apiProvider;
    this.authApiProvider = authApiProvider;
    this.authProvider = authProvider;
    this.reportedProvider = reportedProvider;
    this.socketProvider = socketProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public SafetyRepository get() {
    // Resolution runs left to right, so if one provider throws, the ones after it are never asked
    // and no repository is built.
    return newInstance(apiProvider.get(), authApiProvider.get(), authProvider.get(), reportedProvider.get(), socketProvider.get(), scopeProvider.get());
  }

  public static SafetyRepository_Factory create(Provider<SafetyApi> apiProvider,
      Provider<AuthApi> authApiProvider, Provider<AuthRepository> authProvider,
      Provider<ReportedContent> reportedProvider, Provider<SocketService> socketProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new SafetyRepository_Factory(apiProvider, authApiProvider, authProvider, reportedProvider, socketProvider, scopeProvider);
  }

  public static SafetyRepository newInstance(SafetyApi api, AuthApi authApi, AuthRepository auth,
      ReportedContent reported, SocketService socket, CoroutineScope scope) {
    // The six parameter types are all distinct, so an argument placed in the wrong position fails
    // to compile.
    return new SafetyRepository(api, authApi, auth, reported, socket, scope);
  }
}
