/*
 * Builds MessageSearchViewModel instances from three providers held since create(). Each get()
 * pulls a ChatsApi, a ChatListRepository and a SavedStateHandle, in that order, and hands them to
 * newInstance, which calls the constructor. The private constructor makes create() the only way to
 * obtain a factory. newInstance lets callers that already hold the three objects skip the
 * providers.
 */
package ru.garsario.garsario.feature.chats.ui.search;

import androidx.lifecycle.SavedStateHandle;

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
public final class MessageSearchViewModel_Factory implements Factory<MessageSearchViewModel> {
  // Providers are stored, not resolved, so no dependency is looked up until get() runs, and each
  // get() call asks every provider again.
  private final Provider<ChatsApi> apiProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<SavedStateHandle> savedStateProvider;

  private MessageSearchViewModel_Factory(Provider<ChatsApi> apiProvider,
      Provider<ChatListRepository> chatsProvider, Provider<SavedStateHandle> savedStateProvider) {
    this.apiProvider = apiProvider;
    this.chatsProvider = chatsProvider;
    this.savedStateProvider = savedStateProvider;
  }

  @Override
  public MessageSearchViewModel get() {
    return newInstance(apiProvider.get(), chatsProvider.get(), savedStateProvider.get());
  }

  public static MessageSearchViewModel_Factory create(Provider<ChatsApi> apiProvider,
      Provider<ChatListRepository> chatsProvider, Provider<SavedStateHandle> savedStateProvider) {
    return new MessageSearchViewModel_Factory(apiProvider, chatsProvider, savedStateProvider);
  }

  public static MessageSearchViewModel newInstance(ChatsApi api, ChatListRepository chats,
      SavedStateHandle savedState) {
    return new MessageSearchViewModel(api, chats, savedState);
  }
}
