/*
 * Builds a UserCardViewModel from four dependencies: the users repository, the chat list
 * repository, the CallApi and the auth repository. Each get() call resolves the four providers in
 * that order and passes them to newInstance, which calls the constructor, so every call yields a
 * separate view model.
 */
package ru.garsario.garsario.feature.profile.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.calls.CallApi;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.users.data.UsersRepository;

/**
 * The class is neither scoped nor qualified, so no instance is kept between get() calls and each
 * dependency comes from its plain binding.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class UserCardViewModel_Factory implements Factory<UserCardViewModel> {
  private final Provider<UsersRepository> usersProvider;

  private final Provider<ChatListRepository> chatsProvider;

  private final Provider<CallApi> callsProvider;

  private final Provider<AuthRepository> authProvider;

  private UserCardViewModel_Factory(Provider<UsersRepository> usersProvider,
      Provider<ChatListRepository> chatsProvider, Provider<CallApi> callsProvider,
      Provider<AuthRepository> authProvider) {
    this.usersProvider = usersProvider;
    this.chatsProvider = chatsProvider;
    this.callsProvider = callsProvider;
    this.authProvider = authProvider;
  }

  @Override
  public UserCardViewModel get() {
    return newInstance(usersProvider.get(), chatsProvider.get(), callsProvider.get(), authProvider.get());
  }

  public static UserCardViewModel_Factory create(Provider<UsersRepository> usersProvider,
      Provider<ChatListRepository> chatsProvider, Provider<CallApi> callsProvider,
      Provider<AuthRepository> authProvider) {
    return new UserCardViewModel_Factory(usersProvider, chatsProvider, callsProvider, authProvider);
  }

  /**
   * The parameter order mirrors the constructor (users, chats, calls, auth), and get() and
   * create() follow the same order.
   */
  public static UserCardViewModel newInstance(UsersRepository users, ChatListRepository chats,
      CallApi calls, AuthRepository auth) {
    return new UserCardViewModel(users, chats, calls, auth);
  }
}
