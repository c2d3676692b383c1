/*
 * Builds AppCallPeopleSource objects from three providers: an auth repository, a users repository
 * and a chats DAO. get() takes one value from each provider and passes them to newInstance(),
 * which only calls the constructor. The constructor is private, so create() is the only way to
 * obtain the factory.
 */
package ru.garsario.garsario.feature.calls.screen;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.data.db.ChatsDao;
import ru.garsario.garsario.feature.users.data.UsersRepository;

/**
 * The Singleton scope is recorded here as metadata only. get() keeps no cached instance and builds
 * a new object on every call.
 */
@ScopeMetadata("javax.inject.Singleton")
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
public final class AppCallPeopleSource_Factory implements Factory<AppCallPeopleSource> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<ChatsDao> chatsProvider;

  private AppCallPeopleSource_Factory(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<ChatsDao> chatsProvider) {
    this.authProvider = authProvider;
    this.usersProvider = usersProvider;
    this.chatsProvider = chatsProvider;
  }

  @Override
  public AppCallPeopleSource get() {
    // Java evaluates arguments left to right, so the auth, users and chats providers are asked in
    // that order on each call.
    return newInstance(authProvider.get(), usersProvider.get(), chatsProvider.get());
  }

  public static AppCallPeopleSource_Factory create(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<ChatsDao> chatsProvider) {
    return new AppCallPeopleSource_Factory(authProvider, usersProvider, chatsProvider);
  }

  public static AppCallPeopleSource newInstance(AuthRepository auth, UsersRepository users,
      ChatsDao chats) {
    return new AppCallPeopleSource(auth, users, chats);
  }
}
