/*
 * Builds ChatInfoViewModel objects that need a ChatInfoRoute from the caller plus seven
 * dependencies taken from providers. The route is not a bound dependency, so this class does not
 * implement Factory and has no no-argument get. ChatInfoViewModel_Factory_Impl calls get(route) on
 * it. That call reads each provider, then hands the route and the seven values to newInstance,
 * which runs the constructor.
 */
package ru.garsario.garsario.feature.chats.ui.info;

import dagger.internal.DaggerGenerated;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.app.nav.ChatInfoRoute;
import ru.garsario.garsario.feature.chats.data.ChatInfoRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.GroupLeaveRepository;
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenGateway;
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.MediaFavorites;
import ru.garsario.garsario.feature.users.data.UsersRepository;

/**
 * The empty scope annotation means nothing is cached here, so each get(route) yields a new view
 * model.
 */
@ScopeMetadata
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
public final class ChatInfoViewModel_Factory {
  // Each field holds a provider rather than a value, so every get(route) asks it again. Whether
  // the same object comes back depends on how that provider is bound.
  private final Provider<ChatScreenGateway> gwProvider;

  private final Provider<ChatInfoRepository> repoProvider;

  private final Provider<ChatListRepository> chatListProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<MediaFavorites> mediaFavoritesProvider;

  private final Provider<GroupLeaveRepository> groupLeaveProvider;

  private final Provider<CoroutineScope> appScopeProvider;

  private ChatInfoViewModel_Factory(Provider<ChatScreenGateway> gwProvider,
      Provider<ChatInfoRepository> repoProvider, Provider<ChatListRepository> chatListProvider,
      Provider<UsersRepository> usersProvider, Provider<MediaFavorites> mediaFavoritesProvider,
      Provider<GroupLeaveRepository> groupLeaveProvider,
      Provider<CoroutineScope> appScopeProvider) {
    this.gwProvider = gwProvider;
    this.repoProvider = repoProvider;
    this.chatListProvider = chatListProvider;
    this.usersProvider = usersProvider;
    this.mediaFavoritesProvider = mediaFavoritesProvider;
    this.groupLeaveProvider = groupLeaveProvider;
    this.appScopeProvider = appScopeProvider;
  }

  // The route comes first, then the seven providers are read left to right in constructor order.
  // If any provider throws, no view model is built. Two calls with the same route still give two
  // distinct view models.
  public ChatInfoViewModel get(ChatInfoRoute route) {
    return newInstance(route, gwProvider.get(), repoProvider.get(), chatListProvider.get(), usersProvider.get(), mediaFavoritesProvider.get(), groupLeaveProvider.get(), appScopeProvider.get());
  }

  // This is the only way to obtain the factory, because the constructor is private. Providers are
  // matched by position.
  public static ChatInfoViewModel_Factory create(Provider<ChatScreenGateway> gwProvider,
      Provider<ChatInfoRepository> repoProvider, Provider<ChatListRepository> chatListProvider,
      Provider<UsersRepository> usersProvider, Provider<MediaFavorites> mediaFavoritesProvider,
      Provider<GroupLeaveRepository> groupLeaveProvider,
      Provider<CoroutineScope> appScopeProvider) {
    return new ChatInfoViewModel_Factory(gwProvider, repoProvider, chatListProvider, usersProvider, mediaFavoritesProvider, groupLeaveProvider, appScopeProvider);
  }

  // Builds from ready values without any provider. Argument order mirrors the ChatInfoViewModel
  // constructor.
  public static ChatInfoViewModel newInstance(ChatInfoRoute route, ChatScreenGateway gw,
      ChatInfoRepository repo, ChatListRepository chatList, UsersRepository users,
      MediaFavorites mediaFavorites, GroupLeaveRepository groupLeave,
      CoroutineScope appScope) {
    return new ChatInfoViewModel(route, gw, repo, chatList, users, mediaFavorites, groupLeave, appScope);
  }
}
