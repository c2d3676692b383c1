/*
 * Assembles a ServerInvitePeopleSource from three collaborators: the auth repository, the users
 * repository and the invite history API. get() resolves all three providers in that order and
 * passes them to the constructor through newInstance.
 */
package ru.garsario.garsario.feature.calls.screen.invite;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.users.data.UsersRepository;

/**
 * The metadata marks this binding singleton, but the factory itself caches nothing and builds a
 * new source on each get(). Keeping one shared instance is left to whatever holds this factory.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ServerInvitePeopleSource_Factory implements Factory<ServerInvitePeopleSource> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<InviteHistoryApi> historyProvider;

  private ServerInvitePeopleSource_Factory(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<InviteHistoryApi> historyProvider) {
    this.authProvider = authProvider;
    this.usersProvider = usersProvider;
    this.historyProvider = historyProvider;
  }

  @Override
  public ServerInvitePeopleSource get() {
    // Each call resolves every provider afresh, so the new source receives whatever instances
    // those bindings hand out at that moment.
    return newInstance(authProvider.get(), usersProvider.get(), historyProvider.get());
  }

  public static ServerInvitePeopleSource_Factory create(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<InviteHistoryApi> historyProvider) {
    return new ServerInvitePeopleSource_Factory(authProvider, usersProvider, historyProvider);
  }

  public static ServerInvitePeopleSource newInstance(AuthRepository auth, UsersRepository users,
      InviteHistoryApi history) {
    return new ServerInvitePeopleSource(auth, users, history);
  }
}
