/*
 * Produces ChatSentMediaCache from a ChatPlayerCache and a RemoteVideoFrames, each read from its
 * provider on every get() call and passed to newInstance. The constructor only stores the
 * providers, so neither dependency is resolved until a cache is first requested.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.chats.ui.media.view.RemoteVideoFrames;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ChatSentMediaCache_Factory implements Factory<ChatSentMediaCache> {
  private final Provider<ChatPlayerCache> playerProvider;

  private final Provider<RemoteVideoFrames> framesProvider;

  private ChatSentMediaCache_Factory(Provider<ChatPlayerCache> playerProvider,
      Provider<RemoteVideoFrames> framesProvider) {
    this.playerProvider = playerProvider;
    this.framesProvider = framesProvider;
  }

  @Override
  public ChatSentMediaCache get() {
    // The player provider is read before the frames provider, and neither result is kept here, so
    // each call builds a new cache unless the providers return shared objects.
    return newInstance(playerProvider.get(), framesProvider.get());
  }

  public static ChatSentMediaCache_Factory create(Provider<ChatPlayerCache> playerProvider,
      Provider<RemoteVideoFrames> framesProvider) {
    return new ChatSentMediaCache_Factory(playerProvider, framesProvider);
  }

  public static ChatSentMediaCache newInstance(ChatPlayerCache player,
      RemoteVideoFrames frames) {
    return new ChatSentMediaCache(player, frames);
  }
}
