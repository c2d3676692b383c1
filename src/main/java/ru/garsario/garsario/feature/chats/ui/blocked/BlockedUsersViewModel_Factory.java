/*
 * Supplies BlockedUsersViewModel instances: create stores two providers, and each get call pulls a
 * ChatsApi and a ChatListRepository from them and hands both to newInstance, which runs the
 * constructor. The empty ScopeMetadata records no scope, and nothing here keeps the view model, so
 * every get returns a new one.
 */
package ru.garsario.garsario.feature.chats.ui.blocked;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.ChatsApi;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class BlockedUsersViewModel_Factory implements Factory<BlockedUsersViewModel> {
  private final Provider<ChatsApi> apiProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private BlockedUsersViewModel_Factory(Provider<ChatsApi> apiProvider,
      Provider<ChatListRepository> chatsProvider) {
    this.apiProvider = apiProvider;
    this.chatsProvider = chatsProvider;
  }

  @Override
  public BlockedUsersViewModel get() {
    // Providers are asked in constructor order, api before chats. Whatever scope those providers
    // carry decides whether the same API and repository instances are shared across view models.
    return newInstance(apiProvider.get(), chatsProvider.get());
  }

  public static BlockedUsersViewModel_Factory create(Provider<ChatsApi> apiProvider,
      Provider<ChatListRepository> chatsProvider) {
    return new BlockedUsersViewModel_Factory(apiProvider, chatsProvider);
  }

  public static BlockedUsersViewModel newInstance(ChatsApi api, ChatListRepository chats) {
    return new BlockedUsersViewModel(api, chats);
  }
}
