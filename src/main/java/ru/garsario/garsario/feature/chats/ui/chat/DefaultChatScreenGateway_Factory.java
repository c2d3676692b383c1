/*
 * Assembles DefaultChatScreenGateway from twenty-two dependencies held as providers. create stores
 * them unchanged, and get resolves each one and passes the results, in constructor order, to
 * newInstance, which calls the constructor. The dependencies cover messages, read state, the chat
 * list, sockets, calls, users, settings, auth and a CoroutineScope. QualifierMetadata records an
 * ApplicationScope qualifier on one of them. Singleton is recorded in ScopeMetadata, but this
 * class caches nothing itself, so a single shared gateway relies on the component wrapping the
 * factory.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.core.ActiveFamily;
import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.core.push.TargetMessage;
import ru.garsario.garsario.core.push.TargetVisibility;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.core.sound.ChatSounds;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatHeaderCache;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.ChatOutbox;
import ru.garsario.garsario.feature.chats.data.ChatsApi;
import ru.garsario.garsario.feature.chats.data.MessagesRepository;
import ru.garsario.garsario.feature.chats.data.OpenChats;
import ru.garsario.garsario.feature.chats.data.ReadStateCache;
import ru.garsario.garsario.feature.chats.data.db.MessagesDao;
import ru.garsario.garsario.feature.contacts.data.ContactNames;
import ru.garsario.garsario.feature.reads.data.ReadsRepository;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;
import ru.garsario.garsario.feature.users.data.UsersRepository;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DefaultChatScreenGateway_Factory implements Factory<DefaultChatScreenGateway> {
  // MentionsLoader has no recorded scope, so each gateway built here gets its own freshly
  // constructed loader.
  private final Provider<MentionsLoader> mentionsProvider;

  // The field name does not follow the type: the TargetMessage dependency is stored as
  // targetsProvider and reaches the constructor as the targets argument.
  private final Provider<TargetMessage> targetsProvider;

  // The TargetVisibility dependency fills the quoteVisibility position, third in the constructor
  // after mentions and targets.
  private final Provider<TargetVisibility> quoteVisibilityProvider;

  private final Provider<MessagesRepository> messagesProvider;

  private final Provider<ReadStateCache> readCacheProvider;

  private final Provider<ChatHeaderCache> headerCacheProvider;

  // The gateway receives the MessagesDao directly, alongside MessagesRepository, so both are
  // resolved and passed in on each get.
  private final Provider<MessagesDao> messagesDaoProvider;

  private final Provider<ChatOutbox> outboxProvider;

  private final Provider<ChatListRepository> chatListProvider;

  // Two different API types are injected: ChatsApi here, and ChatScreenApi in apiProvider further
  // down. Their types differ, so the two cannot be passed in each other's place.
  private final Provider<ChatsApi> chatsApiProvider;

  private final Provider<OpenChats> openChatsProvider;

  // Held as a provider, so the SocketService is not requested until get runs, not when the factory
  // is created.
  private final Provider<SocketService> socketProvider;

  private final Provider<ReadsRepository> readsProvider;

  private final Provider<ActiveFamily> activeFamilyProvider;

  private final Provider<CallApi> callsProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<ContactNames> contactNamesProvider;

  private final Provider<ChatSounds> chatSoundsProvider;

  private final Provider<ChatScreenApi> apiProvider;

  private final Provider<AppSettingsRepository> settingsProvider;

  private final Provider<AuthRepository> authProvider;

  // This is the only CoroutineScope among the dependencies; it is resolved on each get like every
  // other provider.
  private final Provider<CoroutineScope> scopeProvider;

  // Private, so only create reaches it. The order of the twenty-two parameters here matches
  // create, and create passes them through in the same order.
  private DefaultChatScreenGateway_Factory(Provider<MentionsLoader> mentionsProvider,
      Provider<TargetMessage> targetsProvider,
      Provider<TargetVisibility> quoteVisibilityProvider,
      Provider<MessagesRepository> messagesProvider, Provider<ReadStateCache> readCacheProvider,
      Provider<ChatHeaderCache> headerCacheProvider, Provider<MessagesDao> messagesDaoProvider,
      Provider<ChatOutbox> outboxProvider, Provider<ChatListRepository> chatListProvider,
      Provider<ChatsApi> chatsApiProvider, Provider<OpenChats> openChatsProvider,
      Provider<SocketService> socketProvider, Provider<ReadsRepository> readsProvider,
      Provider<ActiveFamily> activeFamilyProvider, Provider<CallApi> callsProvider,
      Provider<UsersRepository> usersProvider, Provider<ContactNames> contactNamesProvider,
      Provider<ChatSounds> chatSoundsProvider, Provider<ChatScreenApi> apiProvider,
      Provider<AppSettingsRepository> settingsProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.mentionsProvider = mentionsProvider;
    this.targetsProvider = targetsProvider;
    this.quoteVisibilityProvider = quoteVisibilityProvider;
    this.messagesProvider = messagesProvider;
    this.readCacheProvider = readCacheProvider;
    this.headerCacheProvider = headerCacheProvider;
    this.messagesDaoProvider = messagesDaoProvider;
    this.outboxProvider = outboxProvider;
    this.chatListProvider = chatListProvider;
    this.chatsApiProvider = chatsApiProvider;
    this.openChatsProvider = openChatsProvider;
    this.socketProvider = socketProvider;
    this.readsProvider = readsProvider;
    this.activeFamilyProvider = activeFamilyProvider;
    this.callsProvider = callsProvider;
    this.usersProvider = usersProvider;
    this.contactNamesProvider = contactNamesProvider;
    this.chatSoundsProvider = chatSoundsProvider;
    this.apiProvider = apiProvider;
    this.settingsProvider = settingsProvider;
    this.authProvider = authProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public DefaultChatScreenGateway get() {
    // Each get resolves every provider in turn and builds a fresh gateway. If any provider's get
    // throws, the exception propagates and no gateway is built. All argument types are distinct,
    // so a reordering mistake shows up as a compile error, not as a swapped dependency.
    return newInstance(mentionsProvider.get(), targetsProvider.get(), quoteVisibilityProvider.get(), messagesProvider.get(), readCacheProvider.get(), headerCacheProvider.get(), messagesDaoProvider.get(), outboxProvider.get(), chatListProvider.get(), chatsApiProvider.get(), openChatsProvider.get(), socketProvider.get(), readsProvider.get(), activeFamilyProvider.get(), callsProvider.get(), usersProvider.get(), contactNamesProvider.get(), chatSoundsProvider.get(), apiProvider.get(), settingsProvider.get(), authProvider.get(), scopeProvider.get());
  }

  public static DefaultChatScreenGateway_Factory create(Provider<MentionsLoader> mentionsProvider,
      Provider<TargetMessage> targetsProvider,
      Provider<TargetVisibility> quoteVisibilityProvider,
      Provider<MessagesRepository> messagesProvider, Provider<ReadStateCache> readCacheProvider,
      Provider<ChatHeaderCache> headerCacheProvider, Provider<MessagesDao> messagesDaoProvider,
      Provider<ChatOutbox> outboxProvider, Provider<ChatListRepository> chatListProvider,
      Provider<ChatsApi> chatsApiProvider, Provider<OpenChats> openChatsProvider,
      Provider<SocketService> socketProvider, Provider<ReadsRepository> readsProvider,
      Provider<ActiveFamily> activeFamilyProvider, Provider<CallApi> callsProvider,
      Provider<UsersRepository> usersProvider, Provider<ContactNames> contactNamesProvider,
      Provider<ChatSounds> chatSoundsProvider, Provider<ChatScreenApi> apiProvider,
      Provider<AppSettingsRepository> settingsProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineScope> scopeProvider) {
    // Only forwards the providers and resolves none of them, so creating the factory constructs no
    // dependencies.
    return new DefaultChatScreenGateway_Factory(mentionsProvider, targetsProvider, quoteVisibilityProvider, messagesProvider, readCacheProvider, headerCacheProvider, messagesDaoProvider, outboxProvider, chatListProvider, chatsApiProvider, openChatsProvider, socketProvider, readsProvider, activeFamilyProvider, callsProvider, usersProvider, contactNamesProvider, chatSoundsProvider, apiProvider, settingsProvider, authProvider, scopeProvider);
  }

  // Static entry point for building a gateway from instances that are already resolved. The
  // argument order mirrors the DefaultChatScreenGateway constructor exactly.
  public static DefaultChatScreenGateway newInstance(MentionsLoader mentions,
      TargetMessage targets, TargetVisibility quoteVisibility, MessagesRepository messages,
      ReadStateCache readCache, ChatHeaderCache headerCache, MessagesDao messagesDao,
      ChatOutbox outbox, ChatListRepository chatList, ChatsApi chatsApi, OpenChats openChats,
      SocketService socket, ReadsRepository reads, ActiveFamily activeFamily, CallApi calls,
      UsersRepository users, ContactNames contactNames, ChatSounds chatSounds, ChatScreenApi api,
      AppSettingsRepository settings, AuthRepository auth, CoroutineScope scope) {
    return new DefaultChatScreenGateway(mentions, targets, quoteVisibility, messages, readCache, headerCache, messagesDao, outbox, chatList, chatsApi, openChats, socket, reads, activeFamily, calls, users, contactNames, chatSounds, api, settings, auth, scope);
  }
}
