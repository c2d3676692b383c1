/*
 * Builds AdminChatViewModel from a single ChatListRepository provider. create stores the provider,
 * get resolves it on each call, and newInstance passes the repository to the constructor. Nothing
 * here keeps the view model, so each get returns a fresh instance.
 */
package ru.garsario.garsario.feature.chats.ui.chat;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.chats.data.ChatListRepository;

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
public final class AdminChatViewModel_Factory implements Factory<AdminChatViewModel> {
  private final Provider<ChatListRepository> chatListProvider;

  private AdminChatViewModel_Factory(Provider<ChatListRepository> chatListProvider) {
    this.chatListProvider = chatListProvider;
  }

  @Override
  public AdminChatViewModel get() {
    return newInstance(chatListProvider.get());
  }

  public static AdminChatViewModel_Factory create(Provider<ChatListRepository> chatListProvider) {
    return new AdminChatViewModel_Factory(chatListProvider);
  }

  // Being static, this builds the view model directly from a repository that is already at hand,
  // with no factory instance or provider involved.
  public static AdminChatViewModel newInstance(ChatListRepository chatList) {
    return new AdminChatViewModel(chatList);
  }
}
