/*
 * Supplies ChatsListViewModel objects, which take seventeen dependencies. These include
 * repositories, the socket service, several APIs, the raw Retrofit, the disk cache, token storage
 * and a ChatRowCall. The private constructor only stores one provider per dependency. get reads
 * every provider afresh and hands the values to newInstance, which calls the constructor. No scope
 * is declared, so each get creates a separate view model.
 */
package ru.garsario.garsario.feature.chats.ui.list;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.Retrofit;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.core.realtime.SocketService;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.channels.ChannelHeaders;
import ru.garsario.garsario.feature.channels.ChannelsApi;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.ChatsApi;
import ru.garsario.garsario.feature.chats.data.LiveChatPresence;
import ru.garsario.garsario.feature.contacts.data.ContactNames;
import ru.garsario.garsario.feature.reads.data.ReadsRepository;
import ru.garsario.garsario.feature.settings.ui.SettingsBadge;
import ru.garsario.garsario.feature.shell.HomeTabs;
import ru.garsario.garsario.feature.users.data.UsersRepository;

@ScopeMetadata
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
public final class ChatsListViewModel_Factory implements Factory<ChatsListViewModel> {
  // Each provider field feeds exactly one constructor parameter, in declaration order. Adding a
  // dependency means changing the field list, both constructors, create, get and newInstance
  // together.
  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<ReadsRepository> readsProvider;

  // MissedCalls_Factory carries Singleton scope metadata while this factory has none, so several
  // list view models can receive one MissedCalls.
  private final Provider<MissedCalls> missedProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<HomeTabs> homeTabsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ContactNames> contactNamesProvider;

  private final Provider<LiveChatPresence> livePresenceProvider;

  private final Provider<ChannelsApi> channelApiProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private final Provider<ChannelHeaders> channelHeadersProvider;

  // A Retrofit instance is injected alongside the ChannelsApi and ChatsApi providers and reaches
  // the view model as a separate argument.
  private final Provider<Retrofit> retrofitProvider;

  private final Provider<ChatsApi> searchApiProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<SettingsBadge> settingsBadgeProvider;

  private final Provider<ChatRowCall> rowCallsProvider;

  private ChatsListViewModel_Factory(Provider<ChatListRepository> chatsProvider,
      Provider<ReadsRepository> readsProvider, Provider<MissedCalls> missedProvider,
      Provider<SocketService> socketProvider, Provider<HomeTabs> homeTabsProvider,
      Provider<AuthRepository> authProvider, Provider<ContactNames> contactNamesProvider,
      Provider<LiveChatPresence> livePresenceProvider, Provider<ChannelsApi> channelApiProvider,
      Provider<UsersRepository> usersProvider, Provider<JsonDiskCache> diskProvider,
      Provider<ChannelHeaders> channelHeadersProvider, Provider<Retrofit> retrofitProvider,
      Provider<ChatsApi> searchApiProvider, Provider<TokenStorage> tokensProvider,
      Provider<SettingsBadge> settingsBadgeProvider, Provider<ChatRowCall> rowCallsProvider) {
    this.chatsProvider = chatsProvider;
    this.readsProvider = readsProvider;
    this.missedProvider = missedProvider;
    this.socketProvider = socketProvider;
    this.homeTabsProvider = homeTabsProvider;
    this.authProvider = authProvider;
    this.contactNamesProvider = contactNamesProvider;
    this.livePresenceProvider = livePresenceProvider;
    this.channelApiProvider = channelApiProvider;
    this.usersProvider = usersProvider;
    this.diskProvider = diskProvider;
    this.channelHeadersProvider = channelHeadersProvider;
    this.retrofitProvider = retrofitProvider;
    this.searchApiProvider = searchApiProvider;
    this.tokensProvider = tokensProvider;
    this.settingsBadgeProvider = settingsBadgeProvider;
    this.rowCallsProvider = rowCallsProvider;
  }

  // Java evaluates the seventeen provider calls left to right, so they run in constructor order,
  // and an exception from any one stops the rest. Calling get twice makes 34 provider reads and
  // yields two distinct view models.
  @Override
  public ChatsListViewModel get() {
    return newInstance(chatsProvider.get(), readsProvider.get(), missedProvider.get(), socketProvider.get(), homeTabsProvider.get(), authProvider.get(), contactNamesProvider.get(), livePresenceProvider.get(), channelApiProvider.get(), usersProvider.get(), diskProvider.get(), channelHeadersProvider.get(), retrofitProvider.get(), searchApiProvider.get(), tokensProvider.get(), settingsBadgeProvider.get(), rowCallsProvider.get());
  }

  // The constructor is private, so this is the only way to build the factory. All seventeen
  // provider types differ, so passing them in the wrong order fails to compile rather than wiring
  // a wrong dependency.
  public static ChatsListViewModel_Factory create(Provider<ChatListRepository> chatsProvider,
      Provider<ReadsRepository> readsProvider, Provider<MissedCalls> missedProvider,
      Provider<SocketService> socketProvider, Provider<HomeTabs> homeTabsProvider,
      Provider<AuthRepository> authProvider, Provider<ContactNames> contactNamesProvider,
      Provider<LiveChatPresence> livePresenceProvider, Provider<ChannelsApi> channelApiProvider,
      Provider<UsersRepository> usersProvider, Provider<JsonDiskCache> diskProvider,
      Provider<ChannelHeaders> channelHeadersProvider, Provider<Retrofit> retrofitProvider,
      Provider<ChatsApi> searchApiProvider, Provider<TokenStorage> tokensProvider,
      Provider<SettingsBadge> settingsBadgeProvider, Provider<ChatRowCall> rowCallsProvider) {
    return new ChatsListViewModel_Factory(chatsProvider, readsProvider, missedProvider, socketProvider, homeTabsProvider, authProvider, contactNamesProvider, livePresenceProvider, channelApiProvider, usersProvider, diskProvider, channelHeadersProvider, retrofitProvider, searchApiProvider, tokensProvider, settingsBadgeProvider, rowCallsProvider);
  }

  // Builds directly from already resolved values, with no provider calls. This allows construction
  // with hand-made dependencies.
  public static ChatsListViewModel newInstance(ChatListRepository chats, ReadsRepository reads,
      MissedCalls missed, SocketService socket, HomeTabs homeTabs, AuthRepository auth,
      ContactNames contactNames, LiveChatPresence livePresence, ChannelsApi channelApi,
      UsersRepository users, JsonDiskCache disk, ChannelHeaders channelHeaders, Retrofit retrofit,
      ChatsApi searchApi, TokenStorage tokens, SettingsBadge settingsBadge,
      ChatRowCall rowCalls) {
    return new ChatsListViewModel(chats, reads, missed, socket, homeTabs, auth, contactNames, livePresence, channelApi, users, disk, channelHeaders, retrofit, searchApi, tokens, settingsBadge, rowCalls);
  }
}
