/*
 * Produces RemoteVideoFrames from a ChatPlayerCache supplied through a provider. get() asks the
 * provider on each call and hands the value to newInstance(), so a new RemoteVideoFrames results
 * every time unless the component applies the recorded Singleton scope around this factory.
 */
package ru.garsario.garsario.feature.chats.ui.media.view;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class RemoteVideoFrames_Factory implements Factory<RemoteVideoFrames> {
  // This field keeps the provider unresolved, so the cache is looked up when get() runs rather
  // than when the factory is built.
  private final Provider<ChatPlayerCache> playerProvider;

  private RemoteVideoFrames_Factory(Provider<ChatPlayerCache> playerProvider) {
    this.playerProvider = playerProvider;
  }

  @Override
  public RemoteVideoFrames get() {
    return newInstance(playerProvider.get());
  }

  public static RemoteVideoFrames_Factory create(Provider<ChatPlayerCache> playerProvider) {
    return new RemoteVideoFrames_Factory(playerProvider);
  }

  public static RemoteVideoFrames newInstance(ChatPlayerCache player) {
    return new RemoteVideoFrames(player);
  }
}
