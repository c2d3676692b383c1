/*
 * Builds ContactsRepository whenever get() is called, resolving a PhoneBook, a UsersRepository, a
 * JsonDiskCache and a ContactNames from stored providers. It then passes them in that order to the
 * constructor via newInstance. create() is the only entry point because the constructor is
 * private. newInstance is public, so code holding ready objects can build a repository directly.
 */
package ru.garsario.garsario.feature.contacts.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.feature.users.data.UsersRepository;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ContactsRepository_Factory implements Factory<ContactsRepository> {
  private final Provider<PhoneBook> phoneBookProvider;

  private final Provider<UsersRepository> usersProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private final Provider<ContactNames> localNamesProvider;

  // Nothing is checked here: a null provider stored by this constructor only surfaces as a
  // NullPointerException when get() calls it.
  private ContactsRepository_Factory(Provider<PhoneBook> phoneBookProvider,
      Provider<UsersRepository> usersProvider, Provider<JsonDiskCache> diskProvider,
      Provider<ContactNames> localNamesProvider) {
    this.phoneBookProvider = phoneBookProvider;
    this.usersProvider = usersProvider;
    this.diskProvider = diskProvider;
    this.localNamesProvider = localNamesProvider;
  }

  @Override
  public ContactsRepository get() {
    // Each provider's get() runs on every call, so the cost and side effects of building
    // dependencies are paid per repository unless those providers themselves cache.
    return newInstance(phoneBookProvider.get(), usersProvider.get(), diskProvider.get(), localNamesProvider.get());
  }

  public static ContactsRepository_Factory create(Provider<PhoneBook> phoneBookProvider,
      Provider<UsersRepository> usersProvider, Provider<JsonDiskCache> diskProvider,
      Provider<ContactNames> localNamesProvider) {
    return new ContactsRepository_Factory(phoneBookProvider, usersProvider, diskProvider, localNamesProvider);
  }

  public static ContactsRepository newInstance(PhoneBook phoneBook, UsersRepository users,
      JsonDiskCache disk, ContactNames localNames) {
    return new ContactsRepository(phoneBook, users, disk, localNames);
  }
}
