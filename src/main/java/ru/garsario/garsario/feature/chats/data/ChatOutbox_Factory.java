/*
 * Assembles ChatOutbox from twelve collaborators: the chats API, the database and messages DAO,
 * the chat list repository, outbox files, upload progress, the sent-media cache, the resumable
 * uploader, authentication, the socket service, a coroutine scope and token storage. create stores
 * one provider for each. get() resolves eleven of them immediately and wraps the AuthRepository
 * provider in a Lazy, then newInstance passes all twelve to the constructor in order. Because
 * ChatListRepository is resolved eagerly, building a ChatOutbox also builds the chat list
 * repository and everything it depends on.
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

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.runtime.ResumableUploader;
import ru.garsario.garsario.core.storage.db.AppDatabase;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.db.MessagesDao;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChatOutbox_Factory implements Factory<ChatOutbox> {
  private final Provider<ChatsApi> apiProvider;

  private final Provider<AppDatabase> dbProvider;

  private final Provider<MessagesDao> daoProvider;

  private final Provider<ChatListRepository> chatListProvider;

  private final Provider<OutboxFiles> filesProvider;

  private final Provider<UploadProgress> progressProvider;

  private final Provider<SentMediaCache> sentMediaProvider;

  private final Provider<ResumableUploader> resumableProvider;

  // Kept as a provider rather than resolved in get(), so AuthRepository is only built when
  // ChatOutbox first asks for it.
  private final Provider<AuthRepository> authProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<TokenStorage> tokensProvider;

  private ChatOutbox_Factory(Provider<ChatsApi> apiProvider, Provider<AppDatabase> dbProvider,
      Provider<MessagesDao> daoProvider, Provider<ChatListRepository> chatListProvider,
      Provider<OutboxFiles> filesProvider, Provider<UploadProgress> progressProvider,
      Provider<SentMediaCache> sentMediaProvider, Provider<ResumableUploader> resumableProvider,
      Provider<AuthRepository> authProvider, Provider<SocketService> socketProvider,
      Provider<CoroutineScope> scopeProvider, Provider<TokenStorage> tokensProvider) {
    this.apiProvider = apiProvider;
    this.dbProvider = dbProvider;
    this.daoProvider = daoProvider;
    this.chatListProvider = chatListProvider;
    this.filesProvider = filesProvider;
    this.progressProvider = progressProvider;
    this.sentMediaProvider = sentMediaProvider;
    this.resumableProvider = resumableProvider;
    this.authProvider = authProvider;
    this.socketProvider = socketProvider;
    this.scopeProvider = scopeProvider;
    this.tokensProvider = tokensProvider;
  }

  // DoubleCheck.lazy returns a Lazy that calls authProvider at most once, under synchronization,
  // and returns that same instance on every later get(). Each new ChatOutbox gets its own Lazy
  // wrapper. The other eleven values are fetched before construction, so a failure in any of them
  // surfaces here rather than inside ChatOutbox.
  @Override
  public ChatOutbox get() {
    return newInstance(apiProvider.get(), dbProvider.get(), daoProvider.get(), chatListProvider.get(), filesProvider.get(), progressProvider.get(), sentMediaProvider.get(), resumableProvider.get(), DoubleCheck.lazy(authProvider), socketProvider.get(), scopeProvider.get(), tokensProvider.get());
  }

  public static ChatOutbox_Factory create(Provider<ChatsApi> apiProvider,
      Provider<AppDatabase> dbProvider, Provider<MessagesDao> daoProvider,
      Provider<ChatListRepository> chatListProvider, Provider<OutboxFiles> filesProvider,
      Provider<UploadProgress> progressProvider, Provider<SentMediaCache> sentMediaProvider,
      Provider<ResumableUploader> resumableProvider, Provider<AuthRepository> authProvider,
      Provider<SocketService> socketProvider, Provider<CoroutineScope> scopeProvider,
      Provider<TokenStorage> tokensProvider) {
    return new ChatOutbox_Factory(apiProvider, dbProvider, daoProvider, chatListProvider, filesProvider, progressProvider, sentMediaProvider, resumableProvider, authProvider, socketProvider, scopeProvider, tokensProvider);
  }

  // Takes Lazy<AuthRepository> rather than the repository itself, so direct callers must wrap
  // their own instance or provider. All other parameters are plain values in constructor order.
  public static ChatOutbox newInstance(ChatsApi api, AppDatabase db, MessagesDao dao,
      ChatListRepository chatList, OutboxFiles files, UploadProgress progress,
      SentMediaCache sentMedia, ResumableUploader resumable, Lazy<AuthRepository> auth,
      SocketService socket, CoroutineScope scope, TokenStorage tokens) {
    return new ChatOutbox(api, db, dao, chatList, files, progress, sentMedia, resumable, auth, socket, scope, tokens);
  }
}
