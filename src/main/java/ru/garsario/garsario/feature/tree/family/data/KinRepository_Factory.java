/*
 * Creates KinRepository from the auth and users repositories, the chats API, the chat list
 * repository and a coroutine scope. The factory keeps one provider per dependency; get() queries
 * them in constructor order and passes the results to newInstance. Because the constructor is
 * private, create() is the only way to obtain a factory. Nothing is cached, so sharing a single
 * repository relies on the Singleton scope recorded in the metadata.
 */
package ru.garsario.garsario.feature.tree.family.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.ChatListRepository;
import ru.garsario.garsario.feature.chats.data.ChatsApi;
import ru.garsario.garsario.feature.users.data.UsersRepository;

/**
 * The metadata also names ApplicationScope as a qualifier on one dependency. One of the providers
 * given to create() has to come from a binding that carries that qualifier.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("ru.garsario.garsario.core.di.ApplicationScope")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class KinRepository_Factory implements Factory<KinRepository> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<ChatsApi> chatsApiProvider;

  private final Provider<ChatListRepository> chatListProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private KinRepository_Factory(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<ChatsApi> chatsApiProvider,
      Provider<ChatListRepository> chatListProvider, Provider<CoroutineScope> scopeProvider) {
    this.authProvider = authProvider;
    this.usersProvider = usersProvider;
    this.chatsApiProvider = chatsApiProvider;
    this.chatListProvider = chatListProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public KinRepository get() {
    // Each call makes five provider lookups, one per argument, even when some of those providers
    // return shared objects.
    return newInstance(authProvider.get(), usersProvider.get(), chatsApiProvider.get(), chatListProvider.get(), scopeProvider.get());
  }

  public static KinRepository_Factory create(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<ChatsApi> chatsApiProvider,
      Provider<ChatListRepository> chatListProvider, Provider<CoroutineScope> scopeProvider) {
    return new KinRepository_Factory(authProvider, usersProvider, chatsApiProvider, chatListProvider, scopeProvider);
  }

  public static KinRepository newInstance(AuthRepository auth, UsersRepository users,
      ChatsApi chatsApi, ChatListRepository chatList, CoroutineScope scope) {
    return new KinRepository(auth, users, chatsApi, chatList, scope);
  }
}
