/*
 * Produces the SessionHooks binding. get() obtains ChannelHeaders from its provider and passes it
 * to ChannelsModule's headerSessionHook, then returns that method's result.
 */
package ru.garsario.garsario.feature.channels;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.SessionHooks;

/**
 * The binding is unscoped, so each get() asks the module for a new hook. The ChannelHeaders it
 * receives is whatever that binding supplies.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ChannelsModule_HeaderSessionHookFactory implements Factory<SessionHooks> {
  private final Provider<ChannelHeaders> headersProvider;

  private ChannelsModule_HeaderSessionHookFactory(Provider<ChannelHeaders> headersProvider) {
    this.headersProvider = headersProvider;
  }

  @Override
  public SessionHooks get() {
    return headerSessionHook(headersProvider.get());
  }

  public static ChannelsModule_HeaderSessionHookFactory create(
      Provider<ChannelHeaders> headersProvider) {
    return new ChannelsModule_HeaderSessionHookFactory(headersProvider);
  }

  public static SessionHooks headerSessionHook(ChannelHeaders headers) {
    // A null from the module raises NullPointerException instead of injecting a missing hook.
    return Preconditions.checkNotNullFromProvides(ChannelsModule.INSTANCE.headerSessionHook(headers));
  }
}
