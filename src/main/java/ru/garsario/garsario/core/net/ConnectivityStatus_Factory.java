/*
 * Assembles ConnectivityStatus from five dependencies: a NetWatch, an InternetWatch, a
 * SocketConnectionState, an HttpConnectionProbe and a coroutine scope. The factory keeps one
 * provider for each dependency. get resolves all five providers and passes the results to
 * newInstance, which calls the constructor. Nothing is cached here, so each get builds a new
 * object with freshly resolved dependencies.
 */
package ru.garsario.garsario.core.net;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.realtime.SocketConnectionState;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ConnectivityStatus_Factory implements Factory<ConnectivityStatus> {
  private final Provider<NetWatch> netWatchProvider;

  private final Provider<InternetWatch> internetProvider;

  private final Provider<SocketConnectionState> socketProvider;

  private final Provider<HttpConnectionProbe> probeProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private ConnectivityStatus_Factory(Provider<NetWatch> netWatchProvider,
      Provider<InternetWatch> internetProvider, Provider<SocketConnectionState> socketProvider,
      Provider<HttpConnectionProbe> probeProvider, Provider<CoroutineScope> scopeProvider) {
    this.netWatchProvider = netWatchProvider;
    this.internetProvider = internetProvider;
    this.socketProvider = socketProvider;
    this.probeProvider = probeProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ConnectivityStatus get() {
    // Providers are resolved left to right in constructor parameter order; if one throws,
    // construction stops before the later providers are asked.
    return newInstance(netWatchProvider.get(), internetProvider.get(), socketProvider.get(), probeProvider.get(), scopeProvider.get());
  }

  public static ConnectivityStatus_Factory create(Provider<NetWatch> netWatchProvider,
      Provider<InternetWatch> internetProvider, Provider<SocketConnectionState> socketProvider,
      Provider<HttpConnectionProbe> probeProvider, Provider<CoroutineScope> scopeProvider) {
    // Only stores the five providers; none is resolved until get is called.
    return new ConnectivityStatus_Factory(netWatchProvider, internetProvider, socketProvider, probeProvider, scopeProvider);
  }

  // Takes dependencies that are already resolved and calls the constructor directly without using
  // the providers; the parameter order matches the constructor's.
  public static ConnectivityStatus newInstance(NetWatch netWatch, InternetWatch internet,
      SocketConnectionState socket, HttpConnectionProbe probe, CoroutineScope scope) {
    return new ConnectivityStatus(netWatch, internet, socket, probe, scope);
  }
}
