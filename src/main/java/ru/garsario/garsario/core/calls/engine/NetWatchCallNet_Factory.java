/*
 * Dagger factory that builds NetWatchCallNet around a NetWatch fetched from its provider.
 */
package ru.garsario.garsario.core.calls.engine;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.net.NetWatch;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class NetWatchCallNet_Factory implements Factory<NetWatchCallNet> {
  private final Provider<NetWatch> watchProvider;

  private NetWatchCallNet_Factory(Provider<NetWatch> watchProvider) {
    this.watchProvider = watchProvider;
  }

  @Override
  public NetWatchCallNet get() {
    // The NetWatch is resolved at each get(), before construction, so each call creates a new,
    // unscoped NetWatchCallNet that holds a ready NetWatch rather than a provider.
    return newInstance(watchProvider.get());
  }

  public static NetWatchCallNet_Factory create(Provider<NetWatch> watchProvider) {
    return new NetWatchCallNet_Factory(watchProvider);
  }

  public static NetWatchCallNet newInstance(NetWatch watch) {
    return new NetWatchCallNet(watch);
  }
}
