/*
 * Wires ChatListRepository to its nine collaborators: the chats API, the chat and message DAOs,
 * contact names, target visibility, the socket service, a coroutine scope, token storage and the
 * app database. create keeps one provider per collaborator. get() resolves every one of them in
 * declaration order and hands the values to newInstance, which forwards them to the constructor
 * unchanged. The qualifier named in the annotation marks one of these dependencies, so the graph
 * matches that one by qualifier as well as by type.
 */
package ru.garsario.garsario.feature.chats.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.push.TargetVisibility;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.storage.db.AppDatabase;
import ru.garsario.garsario.feature.chats.data.db.ChatsDao;
import ru.garsario.garsario.feature.chats.data.db.MessagesDao;
import ru.garsario.garsario.feature.contacts.data.ContactNames;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ChatListRepository_Factory implements Factory<ChatListRepository> {
  private final Provider<ChatsApi> apiProvider;

  private final Provider<ChatsDao> daoProvider;

  private final Provider<MessagesDao> messagesDaoProvider;

  private final Provider<ContactNames> contactNamesProvider;

  // This is the same TargetVisibility type that ChatInbox receives as invalidations, and
  // both resolve from the same binding key.
  private final Provider<TargetVisibility> targetVisibilityProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<AppDatabase> dbProvider;

  private ChatListRepository_Factory(Provider<ChatsApi> apiProvider,
      Provider<ChatsDao> daoProvider, Provider<MessagesDao> messagesDaoProvider,
      Provider<ContactNames> contactNamesProvider,
      Provider<TargetVisibility> targetVisibilityProvider, Provider<SocketService> socketProvider,
      Provider<CoroutineScope> scopeProvider, Provider<TokenStorage> tokensProvider,
      Provider<AppDatabase> dbProvider) {
    this.apiProvider = apiProvider;
    this.daoProvider = daoProvider;
    this.messagesDaoProvider = messagesDaoProvider;
    this.contactNamesProvider = contactNamesProvider;
    this.targetVisibilityProvider = targetVisibilityProvider;
    this.socketProvider = socketProvider;
    this.scopeProvider = scopeProvider;
    this.tokensProvider = tokensProvider;
    this.dbProvider = dbProvider;
  }

  // Every provider is called eagerly, so each collaborator and its own dependencies are built
  // before ChatListRepository. None of them can require ChatListRepository in turn without a
  // dependency cycle. Each call yields a new repository, and any Singleton behaviour comes from
  // outside this class.
  @Override
  public ChatListRepository get() {
    return newInstance(apiProvider.get(), daoProvider.get(), messagesDaoProvider.get(), contactNamesProvider.get(), targetVisibilityProvider.get(), socketProvider.get(), scopeProvider.get(), tokensProvider.get(), dbProvider.get());
  }

  public static ChatListRepository_Factory create(Provider<ChatsApi> apiProvider,
      Provider<ChatsDao> daoProvider, Provider<MessagesDao> messagesDaoProvider,
      Provider<ContactNames> contactNamesProvider,
      Provider<TargetVisibility> targetVisibilityProvider, Provider<SocketService> socketProvider,
      Provider<CoroutineScope> scopeProvider, Provider<TokenStorage> tokensProvider,
      Provider<AppDatabase> dbProvider) {
    return new ChatListRepository_Factory(apiProvider, daoProvider, messagesDaoProvider, contactNamesProvider, targetVisibilityProvider, socketProvider, scopeProvider, tokensProvider, dbProvider);
  }

  // The nine parameters are passed positionally and must follow ChatListRepository's constructor
  // order. Because all nine types differ, a mismatch fails to compile rather than swapping values
  // silently.
  public static ChatListRepository newInstance(ChatsApi api, ChatsDao dao,
      MessagesDao messagesDao, ContactNames contactNames,
      TargetVisibility targetVisibility, SocketService socket, CoroutineScope scope,
      TokenStorage tokens, AppDatabase db) {
    return new ChatListRepository(api, dao, messagesDao, contactNames, targetVisibility, socket, scope, tokens, db);
  }
}
