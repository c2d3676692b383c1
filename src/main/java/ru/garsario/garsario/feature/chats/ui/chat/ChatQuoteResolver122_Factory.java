package ru.garsario.garsario.feature.chats.ui.chat;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * The Singleton scope is only recorded metadata. get() itself never caches and constructs a new
 * resolver on every call.
 */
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
public final class ChatQuoteResolver122_Factory implements Factory<ChatQuoteResolver122> {
  private final Provider<ChatScreenGateway> gatewayProvider;

  // Private, so instances come only from create().
  private ChatQuoteResolver122_Factory(Provider<ChatScreenGateway> gatewayProvider) {
    this.gatewayProvider = gatewayProvider;
  }

  @Override
  public ChatQuoteResolver122 get() {
    return newInstance(gatewayProvider.get());
  }

  public static ChatQuoteResolver122_Factory create(Provider<ChatScreenGateway> gatewayProvider) {
    return new ChatQuoteResolver122_Factory(gatewayProvider);
  }

  public static ChatQuoteResolver122 newInstance(ChatScreenGateway gateway) {
    return new ChatQuoteResolver122(gateway);
  }
}
