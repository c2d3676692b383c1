/*
 * Builds ChannelHeaders around a provider of AuthRepository rather than the repository itself.
 */
package ru.garsario.garsario.feature.channels;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.AuthRepository;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ChannelHeaders_Factory implements Factory<ChannelHeaders> {
  private final Provider<AuthRepository> authProvider;

  private ChannelHeaders_Factory(Provider<AuthRepository> authProvider) {
    this.authProvider = authProvider;
  }

  @Override
  public ChannelHeaders get() {
    // The provider is passed without calling get(), so no AuthRepository is obtained when
    // ChannelHeaders is built and ChannelHeaders can resolve it when needed. This compiles because
    // the injected provider type is also a javax.inject.Provider, which newInstance accepts.
    return newInstance(authProvider);
  }

  public static ChannelHeaders_Factory create(Provider<AuthRepository> authProvider) {
    return new ChannelHeaders_Factory(authProvider);
  }

  public static ChannelHeaders newInstance(javax.inject.Provider<AuthRepository> auth) {
    return new ChannelHeaders(auth);
  }
}
