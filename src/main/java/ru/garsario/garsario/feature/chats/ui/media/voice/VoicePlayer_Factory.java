/*
 * Creates VoicePlayer objects around a ChatPlayerCache taken from a provider. get() fetches the
 * cache each time and forwards it to newInstance(). The factory keeps only that provider and no
 * VoicePlayer, despite the Singleton scope metadata.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice;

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
public final class VoicePlayer_Factory implements Factory<VoicePlayer> {
  private final Provider<ChatPlayerCache> cacheProvider;

  private VoicePlayer_Factory(Provider<ChatPlayerCache> cacheProvider) {
    this.cacheProvider = cacheProvider;
  }

  @Override
  public VoicePlayer get() {
    return newInstance(cacheProvider.get());
  }

  // This method only stores the provider, so nothing is resolved yet, and a failing cache binding
  // surfaces at the first get() call rather than here.
  public static VoicePlayer_Factory create(Provider<ChatPlayerCache> cacheProvider) {
    return new VoicePlayer_Factory(cacheProvider);
  }

  public static VoicePlayer newInstance(ChatPlayerCache cache) {
    return new VoicePlayer(cache);
  }
}
