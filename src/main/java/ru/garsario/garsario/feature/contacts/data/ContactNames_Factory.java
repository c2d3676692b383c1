/*
 * Assembles ContactNames from four collaborators: a PhoneBook, a UsersApi, a JsonDiskCache and a
 * PhoneContactAliases. create() captures their providers, and get() resolves all four in that
 * order on each call. It forwards them to newInstance, the one place here that calls the
 * constructor.
 */
package ru.garsario.garsario.feature.contacts.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.feature.users.data.UsersApi;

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
public final class ContactNames_Factory implements Factory<ContactNames> {
  // Each field is final and set once in the private constructor. The factory holds no other state,
  // so get() may be called many times and reads the same providers each time.
  private final Provider<PhoneBook> bookProvider;

  private final Provider<UsersApi> apiProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private final Provider<PhoneContactAliases> phoneAliasesProvider;

  private ContactNames_Factory(Provider<PhoneBook> bookProvider, Provider<UsersApi> apiProvider,
      Provider<JsonDiskCache> diskProvider, Provider<PhoneContactAliases> phoneAliasesProvider) {
    this.bookProvider = bookProvider;
    this.apiProvider = apiProvider;
    this.diskProvider = diskProvider;
    this.phoneAliasesProvider = phoneAliasesProvider;
  }

  @Override
  public ContactNames get() {
    // No caching happens here despite the Singleton scope metadata, so two get() calls produce two
    // ContactNames objects.
    return newInstance(bookProvider.get(), apiProvider.get(), diskProvider.get(), phoneAliasesProvider.get());
  }

  public static ContactNames_Factory create(Provider<PhoneBook> bookProvider,
      Provider<UsersApi> apiProvider, Provider<JsonDiskCache> diskProvider,
      Provider<PhoneContactAliases> phoneAliasesProvider) {
    return new ContactNames_Factory(bookProvider, apiProvider, diskProvider, phoneAliasesProvider);
  }

  public static ContactNames newInstance(PhoneBook book, UsersApi api, JsonDiskCache disk,
      PhoneContactAliases phoneAliases) {
    return new ContactNames(book, api, disk, phoneAliases);
  }
}
