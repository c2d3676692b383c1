/*
 * Dagger factory for ChatCallRooms that gives it a Lazy wrapper around the ChatListRepository
 * provider instead of the repository itself.
 */
package ru.garsario.garsario.core.calls.engine;

import dagger.Lazy;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.chats.data.ChatListRepository;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class ChatCallRooms_Factory implements Factory<ChatCallRooms> {
  private final Provider<ChatListRepository> chatsProvider;

  private ChatCallRooms_Factory(Provider<ChatListRepository> chatsProvider) {
    this.chatsProvider = chatsProvider;
  }

  @Override
  public ChatCallRooms get() {
    // DoubleCheck.lazy defers the repository lookup until the first Lazy.get() and returns that
    // same result on later calls to the same Lazy; each get() here builds a new ChatCallRooms.
    return newInstance(DoubleCheck.lazy(chatsProvider));
  }

  public static ChatCallRooms_Factory create(Provider<ChatListRepository> chatsProvider) {
    return new ChatCallRooms_Factory(chatsProvider);
  }

  public static ChatCallRooms newInstance(Lazy<ChatListRepository> chats) {
    return new ChatCallRooms(chats);
  }
}
