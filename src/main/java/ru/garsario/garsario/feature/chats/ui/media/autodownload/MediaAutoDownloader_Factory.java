/*
 * Builds MediaAutoDownloader instances for Dagger. create() captures one Provider per constructor
 * dependency without resolving any of them. get() then resolves seven providers on the spot and
 * passes the auth and chat-list providers on as Lazy handles, handing everything to newInstance,
 * which is the plain constructor call. Callers that already hold the dependencies can call
 * newInstance directly and skip the providers. get(), create(), the private constructor and
 * newInstance pass their arguments by position, so all four must keep the downloader's constructor
 * parameter order.
 */
package ru.garsario.garsario.feature.chats.ui.media.autodownload;

import dagger.Lazy;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.net.WindowsMediaNetwork;
import ru.garsario.garsario.core.push.TargetVisibility;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache;

/**
 * The Singleton scope is only recorded here; get() itself builds a new downloader each call, so a
 * single instance depends on the component caching this factory.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MediaAutoDownloader_Factory implements Factory<MediaAutoDownloader> {
  // The nine provider fields are final and set once in the constructor, and every get() call reads
  // all of them.
  private final Provider<AutoDownloadSettings> settingsProvider;

  private final Provider<WindowsMediaNetwork> networkProvider;

  private final Provider<ChatPlayerCache> playerProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<TargetVisibility> visibilityProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private MediaAutoDownloader_Factory(Provider<AutoDownloadSettings> settingsProvider,
      Provider<WindowsMediaNetwork> networkProvider, Provider<ChatPlayerCache> playerProvider,
      Provider<TokenStorage> tokensProvider, Provider<AuthRepository> authProvider,
      Provider<ChatListRepository> chatsProvider, Provider<TargetVisibility> visibilityProvider,
      Provider<SocketService> socketProvider, Provider<CoroutineScope> scopeProvider) {
    // Only the providers are stored here, and nothing is built until get() runs, so creating the
    // factory builds no dependency.
    this.settingsProvider = settingsProvider;
    this.networkProvider = networkProvider;
    this.playerProvider = playerProvider;
    this.tokensProvider = tokensProvider;
    this.authProvider = authProvider;
    this.chatsProvider = chatsProvider;
    this.visibilityProvider = visibilityProvider;
    this.socketProvider = socketProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public MediaAutoDownloader get() {
    // auth and chats are wrapped with DoubleCheck.lazy instead of being resolved now. They are not
    // built until the downloader first calls get() on them, and each Lazy returns that same
    // instance on later calls. Every get() here creates fresh Lazy wrappers.
    return newInstance(settingsProvider.get(), networkProvider.get(), playerProvider.get(), tokensProvider.get(), DoubleCheck.lazy(authProvider), DoubleCheck.lazy(chatsProvider), visibilityProvider.get(), socketProvider.get(), scopeProvider.get());
  }

  // Static entry point for wiring: it takes the same nine providers in the same order and only
  // forwards them to the private constructor.
  public static MediaAutoDownloader_Factory create(
      Provider<AutoDownloadSettings> settingsProvider,
      Provider<WindowsMediaNetwork> networkProvider, Provider<ChatPlayerCache> playerProvider,
      Provider<TokenStorage> tokensProvider, Provider<AuthRepository> authProvider,
      Provider<ChatListRepository> chatsProvider, Provider<TargetVisibility> visibilityProvider,
      Provider<SocketService> socketProvider, Provider<CoroutineScope> scopeProvider) {
    return new MediaAutoDownloader_Factory(settingsProvider, networkProvider, playerProvider, tokensProvider, authProvider, chatsProvider, visibilityProvider, socketProvider, scopeProvider);
  }

  // Auth and chats must be passed as Lazy; passing resolved objects would force their creation at
  // construction time.
  public static MediaAutoDownloader newInstance(AutoDownloadSettings settings,
      WindowsMediaNetwork network, ChatPlayerCache player, TokenStorage tokens,
      Lazy<AuthRepository> auth, Lazy<ChatListRepository> chats, TargetVisibility visibility,
      SocketService socket, CoroutineScope scope) {
    // newInstance resolves nothing itself. Whatever is passed, including the two Lazy handles,
    // reaches the downloader's constructor as it is.
    return new MediaAutoDownloader(settings, network, player, tokens, auth, chats, visibility, socket, scope);
  }
}
