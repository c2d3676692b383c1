/*
 * Creates NewChatViewModel from eight dependencies: user, chat-list and auth repositories, contact
 * names, token storage, a chats DAO, a Retrofit client and a SavedStateHandle. create() stores one
 * provider per dependency. get() resolves all eight in a fixed order and passes them by position
 * to newInstance(). No scope is recorded, so every get() builds a new view model, reading each
 * dependency, SavedStateHandle included, at that moment.
 */
package ru.garsario.garsario.feature.chats.ui.newchat;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import retrofit2.Retrofit;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.db.ChatsDao;
import ru.garsario.garsario.feature.contacts.data.ContactNames;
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
public final class NewChatViewModel_Factory implements Factory<NewChatViewModel> {
  // These fields hold providers rather than values, so no dependency is looked up until get()
  // runs, and building the factory itself does no lookup work.
  private final Provider<UsersRepository> usersProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ContactNames> namesProvider;

  private final Provider<TokenStorage> tokensProvider;

  private final Provider<ChatsDao> chatsDaoProvider;

  private final Provider<Retrofit> retrofitProvider;

  private final Provider<SavedStateHandle> savedStateProvider;

  // The constructor is private, so instances come only from create().
  private NewChatViewModel_Factory(Provider<UsersRepository> usersProvider,
      Provider<ChatListRepository> chatsProvider, Provider<AuthRepository> authProvider,
      Provider<ContactNames> namesProvider, Provider<TokenStorage> tokensProvider,
      Provider<ChatsDao> chatsDaoProvider, Provider<Retrofit> retrofitProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    this.usersProvider = usersProvider;
    this.chatsProvider = chatsProvider;
    this.authProvider = authProvider;
    this.namesProvider = namesProvider;
    this.tokensProvider = tokensProvider;
    this.chatsDaoProvider = chatsDaoProvider;
    this.retrofitProvider = retrofitProvider;
    this.savedStateProvider = savedStateProvider;
  }

  @Override
  public NewChatViewModel get() {
    // Providers are queried left to right: users, chats, auth, names, tokens, chatsDao, retrofit,
    // then savedState. If one throws, later ones are not called and no view model is built.
    return newInstance(usersProvider.get(), chatsProvider.get(), authProvider.get(), namesProvider.get(), tokensProvider.get(), chatsDaoProvider.get(), retrofitProvider.get(), savedStateProvider.get());
  }

  public static NewChatViewModel_Factory create(Provider<UsersRepository> usersProvider,
      Provider<ChatListRepository> chatsProvider, Provider<AuthRepository> authProvider,
      Provider<ContactNames> namesProvider, Provider<TokenStorage> tokensProvider,
      Provider<ChatsDao> chatsDaoProvider, Provider<Retrofit> retrofitProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    return new NewChatViewModel_Factory(usersProvider, chatsProvider, authProvider, namesProvider, tokensProvider, chatsDaoProvider, retrofitProvider, savedStateProvider);
  }

  // This is a direct construction path that skips providers. Callers must pass the same eight
  // values in this order, with savedState last.
  public static NewChatViewModel newInstance(UsersRepository users, ChatListRepository chats,
      AuthRepository auth, ContactNames names, TokenStorage tokens, ChatsDao chatsDao,
      Retrofit retrofit, SavedStateHandle savedState) {
    return new NewChatViewModel(users, chats, auth, names, tokens, chatsDao, retrofit, savedState);
  }
}
