/*
 * Builds ModerationRepository instances for Dagger from four providers: the moderation API, the
 * families repository, the socket service and a coroutine scope. get() resolves each provider in
 * that fixed order and passes the values to newInstance, which calls the constructor directly.
 * create() only stores the providers, so nothing is resolved until get() runs.
 */
package ru.garsario.garsario.feature.moderation.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.feature.families.data.FamiliesRepository;

/**
 * The qualifier metadata marks the CoroutineScope dependency as the ApplicationScope binding, so
 * the repository receives that scope rather than an unqualified one.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
public final class ModerationRepository_Factory implements Factory<ModerationRepository> {
  private final Provider<ModerationApi> apiProvider;

  private final Provider<FamiliesRepository> familiesProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private ModerationRepository_Factory(Provider<ModerationApi> apiProvider,
      Provider<FamiliesRepository> familiesProvider, Provider<SocketService> socketProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.apiProvider = apiProvider;
    this.familiesProvider = familiesProvider;
    this.socketProvider = socketProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ModerationRepository get() {
    return newInstance(apiProvider.get(), familiesProvider.get(), socketProvider.get(), scopeProvider.get());
  }

  public static ModerationRepository_Factory create(Provider<ModerationApi> apiProvider,
      Provider<FamiliesRepository> familiesProvider, Provider<SocketService> socketProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new ModerationRepository_Factory(apiProvider, familiesProvider, socketProvider, scopeProvider);
  }

  /**
   * newInstance takes no providers, so code that already holds the four objects can build a
   * repository directly.
   */
  public static ModerationRepository newInstance(ModerationApi api, FamiliesRepository families,
      SocketService socket, CoroutineScope scope) {
    return new ModerationRepository(api, families, socket, scope);
  }
}
