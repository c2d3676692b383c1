/*
 * Supplies ArchivedChatsViewModel objects. Each get reads a ChatListRepository, an AuthRepository
 * and a ChatRowCall from their providers and passes them to the constructor through newInstance.
 */
package ru.garsario.garsario.feature.chats.ui.list;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;

/**
 * The empty scope annotation means nothing is cached. Every get() builds a new
 * ArchivedChatsViewModel and asks each provider again. ChatRowCall is unscoped as well, so each
 * archived-list view model receives its own.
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
public final class ArchivedChatsViewModel_Factory implements Factory<ArchivedChatsViewModel> {
  private final Provider<ChatListRepository> chatListProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ChatRowCall> rowCallsProvider;

  private ArchivedChatsViewModel_Factory(Provider<ChatListRepository> chatListProvider,
      Provider<AuthRepository> authProvider, Provider<ChatRowCall> rowCallsProvider) {
    this.chatListProvider = chatListProvider;
    this.authProvider = authProvider;
    this.rowCallsProvider = rowCallsProvider;
  }

  // Providers are read in constructor order. An exception from any of them stops construction
  // before the view model exists. Two calls make six provider reads and two separate view models.
  @Override
  public ArchivedChatsViewModel get() {
    return newInstance(chatListProvider.get(), authProvider.get(), rowCallsProvider.get());
  }

  // This is the only entry point, because the constructor is private. All three provider types
  // differ, so misordered arguments fail to compile.
  public static ArchivedChatsViewModel_Factory create(Provider<ChatListRepository> chatListProvider,
      Provider<AuthRepository> authProvider, Provider<ChatRowCall> rowCallsProvider) {
    return new ArchivedChatsViewModel_Factory(chatListProvider, authProvider, rowCallsProvider);
  }

  // Constructs directly from finished dependencies, with no provider involved.
  public static ArchivedChatsViewModel newInstance(ChatListRepository chatList, AuthRepository auth,
      ChatRowCall rowCalls) {
    return new ArchivedChatsViewModel(chatList, auth, rowCalls);
  }
}
