/*
 * Dagger factory that builds SocketCallSignaling over a SocketService; the binding is unscoped, so
 * every get() makes a new SocketCallSignaling.
 */
package ru.garsario.garsario.core.calls.engine;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.realtime.SocketService;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class SocketCallSignaling_Factory implements Factory<SocketCallSignaling> {
  private final Provider<SocketService> socketProvider;

  private SocketCallSignaling_Factory(Provider<SocketService> socketProvider) {
    this.socketProvider = socketProvider;
  }

  @Override
  public SocketCallSignaling get() {
    // The SocketService is requested from the provider on each call and passed already resolved;
    // whether callers share one SocketService depends on how that provider is bound, not on this
    // factory.
    return newInstance(socketProvider.get());
  }

  public static SocketCallSignaling_Factory create(Provider<SocketService> socketProvider) {
    return new SocketCallSignaling_Factory(socketProvider);
  }

  public static SocketCallSignaling newInstance(SocketService socket) {
    return new SocketCallSignaling(socket);
  }
}
