/*
 * Builds LiveChatPresence objects for dependency injection from seven providers, one per
 * constructor argument. A caller gets the factory through create(). Each get() then resolves all
 * seven providers and hands the results to newInstance(), which calls the constructor.
 * newInstance() can also be called directly with ready-made arguments, bypassing the providers.
 */
package ru.garsario.garsario.feature.chats.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.net.NetWatch;
import ru.garsario.garsario.core.push.AppVisibility;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenApi;

/**
 * The Singleton scope is only recorded here as metadata. get() itself makes a new LiveChatPresence
 * on every call, so any single-instance behaviour has to come from whatever wraps this factory.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class LiveChatPresence_Factory implements Factory<LiveChatPresence> {
  private final Provider<ChatScreenApi> apiProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<AppVisibility> visibilityProvider;

  private final Provider<NetWatch> netProvider;

  private final Provider<CoroutineScope> scopeProvider;

  // Private, so instances come only from create(). It just stores the providers and resolves none
  // of them, so nothing is built until get().
  private LiveChatPresence_Factory(Provider<ChatScreenApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<ChatListRepository> chatsProvider, Provider<AppVisibility> visibilityProvider,
      Provider<NetWatch> netProvider, Provider<CoroutineScope> scopeProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
    this.authProvider = authProvider;
    this.chatsProvider = chatsProvider;
    this.visibilityProvider = visibilityProvider;
    this.netProvider = netProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public LiveChatPresence get() {
    // Every provider is resolved eagerly on each call, in constructor order, so each dependency's
    // own binding decides whether it arrives fresh or shared.
    return newInstance(apiProvider.get(), socketProvider.get(), authProvider.get(), chatsProvider.get(), visibilityProvider.get(), netProvider.get(), scopeProvider.get());
  }

  public static LiveChatPresence_Factory create(Provider<ChatScreenApi> apiProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<ChatListRepository> chatsProvider, Provider<AppVisibility> visibilityProvider,
      Provider<NetWatch> netProvider, Provider<CoroutineScope> scopeProvider) {
    return new LiveChatPresence_Factory(apiProvider, socketProvider, authProvider, chatsProvider, visibilityProvider, netProvider, scopeProvider);
  }

  public static LiveChatPresence newInstance(ChatScreenApi api, SocketService socket,
      AuthRepository auth, ChatListRepository chats, AppVisibility visibility, NetWatch net,
      CoroutineScope scope) {
    return new LiveChatPresence(api, socket, auth, chats, visibility, net, scope);
  }
}
