/*
 * Builds ChatQuoteResolver from a ChatScreenGateway provider: get resolves the gateway and
 * newInstance runs the constructor. The Singleton named in ScopeMetadata is only recorded here,
 * and this class caches nothing, so whether one resolver is shared depends on how the component
 * wraps this factory.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ChatQuoteResolver_Factory implements Factory<ChatQuoteResolver> {
  private final Provider<ChatScreenGateway> gatewayProvider;

  private ChatQuoteResolver_Factory(Provider<ChatScreenGateway> gatewayProvider) {
    this.gatewayProvider = gatewayProvider;
  }

  @Override
  public ChatQuoteResolver get() {
    // The gateway is requested anew on each call, so the gateway provider's own scoping decides
    // which gateway instance the resolver receives.
    return newInstance(gatewayProvider.get());
  }

  public static ChatQuoteResolver_Factory create(Provider<ChatScreenGateway> gatewayProvider) {
    return new ChatQuoteResolver_Factory(gatewayProvider);
  }

  public static ChatQuoteResolver newInstance(ChatScreenGateway gateway) {
    return new ChatQuoteResolver(gateway);
  }
}
