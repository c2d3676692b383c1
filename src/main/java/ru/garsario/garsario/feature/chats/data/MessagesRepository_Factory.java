/*
 * Builds MessagesRepository objects for dependency injection from eleven providers. create() wraps
 * the providers in a factory, get() turns them into constructor arguments, and newInstance() calls
 * the constructor. Two of the eleven dependencies reach the repository as Lazy handles rather than
 * resolved objects. That is why get() and newInstance() take different argument types for those
 * two.
 */
package ru.garsario.garsario.feature.chats.data;

import dagger.Lazy;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.push.TargetVisibility;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.runtime.DiagnosticBuffer;
import ru.garsario.garsario.core.storage.db.AppDatabase;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.db.MessagesDao;
import ru.garsario.garsario.feature.chats.ui.media.autodownload.MediaAutoDownloader;

/**
 * Despite the Singleton metadata, get() produces a new repository on each call, so scoping is left
 * to the code that holds this factory.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MessagesRepository_Factory implements Factory<MessagesRepository> {
  private final Provider<ChatsApi> apiProvider;

  private final Provider<AppDatabase> dbProvider;

  private final Provider<MessagesDao> daoProvider;

  private final Provider<ChatListRepository> chatListProvider;

  private final Provider<OpenChats> openChatsProvider;

  private final Provider<DiagnosticBuffer> diagnosticsProvider;

  private final Provider<TargetVisibility> targetVisibilityProvider;

  private final Provider<SocketService> socketProvider;

  // Held as a plain provider but never called directly in get(). Instead it is handed to
  // DoubleCheck.lazy, so its resolution waits until the repository first asks for it.
  private final Provider<AuthRepository> authProvider;

  private final Provider<CoroutineScope> scopeProvider;

  // Like authProvider, this is resolved only through a Lazy wrapper, and a new wrapper is created
  // on each get() call.
  private final Provider<MediaAutoDownloader> autoMediaProvider;

  // Private, so the factory comes only from create(), and storing the providers resolves none of
  // them.
  private MessagesRepository_Factory(Provider<ChatsApi> apiProvider, Provider<AppDatabase> dbProvider,
      Provider<MessagesDao> daoProvider, Provider<ChatListRepository> chatListProvider,
      Provider<OpenChats> openChatsProvider, Provider<DiagnosticBuffer> diagnosticsProvider,
      Provider<TargetVisibility> targetVisibilityProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<MediaAutoDownloader> autoMediaProvider) {
    this.apiProvider = apiProvider;
    this.dbProvider = dbProvider;
    this.daoProvider = daoProvider;
    this.chatListProvider = chatListProvider;
    this.openChatsProvider = openChatsProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.targetVisibilityProvider = targetVisibilityProvider;
    this.socketProvider = socketProvider;
    this.authProvider = authProvider;
    this.scopeProvider = scopeProvider;
    this.autoMediaProvider = autoMediaProvider;
  }

  @Override
  public MessagesRepository get() {
    // AuthRepository and MediaAutoDownloader arrive as Lazy, so neither is built when the
    // repository is. Each is resolved on its first Lazy.get(), and the same instance is returned
    // after that. Every get() here creates new Lazy wrappers, so that memoisation holds per
    // repository instance. The other nine providers are resolved right away, in constructor order.
    return newInstance(apiProvider.get(), dbProvider.get(), daoProvider.get(), chatListProvider.get(), openChatsProvider.get(), diagnosticsProvider.get(), targetVisibilityProvider.get(), socketProvider.get(), DoubleCheck.lazy(authProvider), scopeProvider.get(), DoubleCheck.lazy(autoMediaProvider));
  }

  // Passes the providers through unchanged and in the same order. A new factory is made per call,
  // unlike the argument-free factories in this package that share one instance.
  public static MessagesRepository_Factory create(Provider<ChatsApi> apiProvider,
      Provider<AppDatabase> dbProvider, Provider<MessagesDao> daoProvider,
      Provider<ChatListRepository> chatListProvider, Provider<OpenChats> openChatsProvider,
      Provider<DiagnosticBuffer> diagnosticsProvider,
      Provider<TargetVisibility> targetVisibilityProvider,
      Provider<SocketService> socketProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider, Provider<MediaAutoDownloader> autoMediaProvider) {
    return new MessagesRepository_Factory(apiProvider, dbProvider, daoProvider, chatListProvider, openChatsProvider, diagnosticsProvider, targetVisibilityProvider, socketProvider, authProvider, scopeProvider, autoMediaProvider);
  }

  // Takes ready Lazy handles for auth and autoMedia, so a caller building the repository by hand
  // chooses when, or whether, those two are resolved. The other nine arguments must already be
  // built objects.
  public static MessagesRepository newInstance(ChatsApi api, AppDatabase db, MessagesDao dao,
      ChatListRepository chatList, OpenChats openChats, DiagnosticBuffer diagnostics,
      TargetVisibility targetVisibility, SocketService socket, Lazy<AuthRepository> auth,
      CoroutineScope scope, Lazy<MediaAutoDownloader> autoMedia) {
    // The constructor receives the same eleven values in the same order as this method's
    // parameters.
    return new MessagesRepository(api, db, dao, chatList, openChats, diagnostics, targetVisibility, socket, auth, scope, autoMedia);
  }
}
