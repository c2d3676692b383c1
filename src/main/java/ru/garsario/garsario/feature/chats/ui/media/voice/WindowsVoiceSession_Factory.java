/*
 * Builds WindowsVoiceSession from a VoicePlayer and a CoroutineScope. get() resolves the player
 * first, then the scope, and passes both to newInstance(). VoicePlayer_Factory builds its player
 * from a ChatPlayerCache, so creating a session through this path also pulls in that cache.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

/**
 * Because of the ApplicationScope qualifier, the CoroutineScope injected here must be the one
 * bound under that qualifier, not an unqualified CoroutineScope binding.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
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
public final class WindowsVoiceSession_Factory implements Factory<WindowsVoiceSession> {
  private final Provider<VoicePlayer> playerProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private WindowsVoiceSession_Factory(Provider<VoicePlayer> playerProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.playerProvider = playerProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public WindowsVoiceSession get() {
    return newInstance(playerProvider.get(), scopeProvider.get());
  }

  public static WindowsVoiceSession_Factory create(Provider<VoicePlayer> playerProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new WindowsVoiceSession_Factory(playerProvider, scopeProvider);
  }

  public static WindowsVoiceSession newInstance(VoicePlayer player, CoroutineScope scope) {
    return new WindowsVoiceSession(player, scope);
  }
}
