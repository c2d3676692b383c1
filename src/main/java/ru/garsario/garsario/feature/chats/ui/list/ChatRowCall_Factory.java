/*
 * Dagger factory that builds a ChatRowCall from three providers. create only stores the providers.
 * Each get() pulls a chat list repository, an auth repository and a call API from them and hands
 * them to newInstance, which calls the constructor directly.
 */
package ru.garsario.garsario.feature.chats.ui.list;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;

/**
 * Unscoped, so ArchivedChatsViewModel and ChatsListViewModel each receive a separate
 * ChatRowCall, even within one graph. State held inside it is not shared between the two lists.
 */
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
public final class ChatRowCall_Factory implements Factory<ChatRowCall> {
  // These providers are held unresolved, and nothing is fetched from them until get() runs.
  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<CallApi> callsProvider;

  private ChatRowCall_Factory(Provider<ChatListRepository> chatsProvider,
      Provider<AuthRepository> authProvider, Provider<CallApi> callsProvider) {
    this.chatsProvider = chatsProvider;
    this.authProvider = authProvider;
    this.callsProvider = callsProvider;
  }

  // Every call builds a new ChatRowCall, and no instance is cached in the factory.
  @Override
  public ChatRowCall get() {
    // Dependencies are fetched only here, so a provider that throws fails on get(), not on
    // create().
    return newInstance(chatsProvider.get(), authProvider.get(), callsProvider.get());
  }

  // This only wraps the providers. Two create calls give two independent factories.
  public static ChatRowCall_Factory create(Provider<ChatListRepository> chatsProvider,
      Provider<AuthRepository> authProvider, Provider<CallApi> callsProvider) {
    return new ChatRowCall_Factory(chatsProvider, authProvider, callsProvider);
  }

  // This skips the providers, so a caller that already holds the three dependencies can build a
  // ChatRowCall without a graph.
  public static ChatRowCall newInstance(ChatListRepository chats, AuthRepository auth,
      CallApi calls) {
    return new ChatRowCall(chats, auth, calls);
  }
}
