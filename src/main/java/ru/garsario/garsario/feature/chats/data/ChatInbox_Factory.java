package ru.garsario.garsario.feature.chats.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.net.ConnectivityStatus;
import ru.garsario.garsario.core.push.AppVisibility;
import ru.garsario.garsario.core.push.TargetVisibility;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

/**
 * The ApplicationScope qualifier belongs to the injected CoroutineScope, not to this class. The
 * Singleton marker is metadata only, and this factory caches nothing.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChatInbox_Factory implements Factory<ChatInbox> {
  private final Provider<MessagesRepository> messagesProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<TokenStorage> tokensProvider;

  // AppVisibility and TargetVisibility are separate types that go to different constructor
  // slots, so keep visibilityProvider and invalidationsProvider apart when editing.
  private final Provider<AppVisibility> visibilityProvider;

  private final Provider<TargetVisibility> invalidationsProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<ConnectivityStatus> connectivityProvider;

  private final Provider<OpenChats> openChatsProvider;

  // Comes from the ApplicationScope-qualified binding, not from an unqualified CoroutineScope.
  private final Provider<CoroutineScope> scopeProvider;

  private ChatInbox_Factory(Provider<MessagesRepository> messagesProvider,
      Provider<ChatListRepository> chatsProvider, Provider<AuthRepository> authProvider,
      Provider<TokenStorage> tokensProvider, Provider<AppVisibility> visibilityProvider,
      Provider<TargetVisibility> invalidationsProvider, Provider<SocketService> socketProvider,
      Provider<ConnectivityStatus> connectivityProvider, Provider<OpenChats> openChatsProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.messagesProvider = messagesProvider;
    this.chatsProvider = chatsProvider;
    this.authProvider = authProvider;
    this.tokensProvider = tokensProvider;
    this.visibilityProvider = visibilityProvider;
    this.invalidationsProvider = invalidationsProvider;
    this.socketProvider = socketProvider;
    this.connectivityProvider = connectivityProvider;
    this.openChatsProvider = openChatsProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ChatInbox get() {
    // All ten dependencies are resolved eagerly, one get() each, in constructor order. No two
    // parameters share a type, so the compiler rejects a misordered argument list.
    return newInstance(messagesProvider.get(), chatsProvider.get(), authProvider.get(), tokensProvider.get(), visibilityProvider.get(), invalidationsProvider.get(), socketProvider.get(), connectivityProvider.get(), openChatsProvider.get(), scopeProvider.get());
  }

  public static ChatInbox_Factory create(Provider<MessagesRepository> messagesProvider,
      Provider<ChatListRepository> chatsProvider, Provider<AuthRepository> authProvider,
      Provider<TokenStorage> tokensProvider, Provider<AppVisibility> visibilityProvider,
      Provider<TargetVisibility> invalidationsProvider, Provider<SocketService> socketProvider,
      Provider<ConnectivityStatus> connectivityProvider, Provider<OpenChats> openChatsProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new ChatInbox_Factory(messagesProvider, chatsProvider, authProvider, tokensProvider, visibilityProvider, invalidationsProvider, socketProvider, connectivityProvider, openChatsProvider, scopeProvider);
  }

  // A plain constructor call with no injection, so tests can call it directly with hand-made
  // dependencies.
  public static ChatInbox newInstance(MessagesRepository messages, ChatListRepository chats,
      AuthRepository auth, TokenStorage tokens, AppVisibility visibility,
      TargetVisibility invalidations, SocketService socket, ConnectivityStatus connectivity,
      OpenChats openChats, CoroutineScope scope) {
    return new ChatInbox(messages, chats, auth, tokens, visibility, invalidations, socket, connectivity, openChats, scope);
  }
}
