/*
 * Builds an AvatarUploader from the users repository, a coroutine scope and a coroutine
 * dispatcher. get() resolves the three providers in order and hands them to newInstance, which
 * calls the constructor. The factory keeps no instance of its own.
 */
package ru.garsario.garsario.feature.profile.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

import ru.garsario.garsario.feature.users.data.UsersRepository;

/**
 * Two qualifiers apply: the CoroutineScope is the ApplicationScope binding and the
 * CoroutineDispatcher is the IoDispatcher binding. The Singleton scope lets the component keep one
 * uploader for the whole graph.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({
    "ru.garsario.garsario.core.di.ApplicationScope",
    "ru.garsario.garsario.core.di.IoDispatcher"
})
@DaggerGenerated
public final class AvatarUploader_Factory implements Factory<AvatarUploader> {
  private final Provider<UsersRepository> usersProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<CoroutineDispatcher> ioProvider;

  private AvatarUploader_Factory(Provider<UsersRepository> usersProvider,
      Provider<CoroutineScope> scopeProvider, Provider<CoroutineDispatcher> ioProvider) {
    this.usersProvider = usersProvider;
    this.scopeProvider = scopeProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public AvatarUploader get() {
    return newInstance(usersProvider.get(), scopeProvider.get(), ioProvider.get());
  }

  public static AvatarUploader_Factory create(Provider<UsersRepository> usersProvider,
      Provider<CoroutineScope> scopeProvider, Provider<CoroutineDispatcher> ioProvider) {
    return new AvatarUploader_Factory(usersProvider, scopeProvider, ioProvider);
  }

  public static AvatarUploader newInstance(UsersRepository users, CoroutineScope scope,
      CoroutineDispatcher io) {
    return new AvatarUploader(users, scope, io);
  }
}
