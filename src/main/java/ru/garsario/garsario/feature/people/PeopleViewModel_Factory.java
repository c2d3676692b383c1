/*
 * Builds a PeopleViewModel from the users repository, the auth repository and ContactNames, each
 * taken from a stored provider. create() wraps the providers, and get() resolves them in
 * constructor order on every call. newInstance does the construction, so it can also be called
 * with objects already in hand.
 */
package ru.garsario.garsario.feature.people;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.contacts.data.ContactNames;
import ru.garsario.garsario.feature.users.data.UsersRepository;

/**
 * The class is unscoped, so each get() returns a new PeopleViewModel, and no qualifier applies to
 * any of the three dependencies.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class PeopleViewModel_Factory implements Factory<PeopleViewModel> {
  private final Provider<UsersRepository> usersProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ContactNames> contactNamesProvider;

  private PeopleViewModel_Factory(Provider<UsersRepository> usersProvider,
      Provider<AuthRepository> authProvider, Provider<ContactNames> contactNamesProvider) {
    this.usersProvider = usersProvider;
    this.authProvider = authProvider;
    this.contactNamesProvider = contactNamesProvider;
  }

  @Override
  public PeopleViewModel get() {
    // The argument order must match the PeopleViewModel constructor. Because the three
    // dependencies have distinct types, putting the providers in the wrong order would not
    // compile.
    return newInstance(usersProvider.get(), authProvider.get(), contactNamesProvider.get());
  }

  public static PeopleViewModel_Factory create(Provider<UsersRepository> usersProvider,
      Provider<AuthRepository> authProvider, Provider<ContactNames> contactNamesProvider) {
    return new PeopleViewModel_Factory(usersProvider, authProvider, contactNamesProvider);
  }

  public static PeopleViewModel newInstance(UsersRepository users, AuthRepository auth,
      ContactNames contactNames) {
    return new PeopleViewModel(users, auth, contactNames);
  }
}
