/*
 * Builds ContactsMatchViewModel from providers of its two dependencies. create stores the
 * providers. get reads both of them at call time and hands the values to newInstance, which calls
 * the constructor directly.
 */
package ru.garsario.garsario.feature.contacts.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.contacts.data.ContactActions;
import ru.garsario.garsario.feature.contacts.data.ContactsRepository;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class ContactsMatchViewModel_Factory implements Factory<ContactsMatchViewModel> {
  private final Provider<ContactsRepository> contactsProvider;

  private final Provider<ContactActions> actionsProvider;

  /**
   * The constructor is private, so instances come only from create.
   */
  private ContactsMatchViewModel_Factory(Provider<ContactsRepository> contactsProvider,
      Provider<ContactActions> actionsProvider) {
    this.contactsProvider = contactsProvider;
    this.actionsProvider = actionsProvider;
  }

  @Override
  public ContactsMatchViewModel get() {
    // Each get asks both providers again, so the dependencies are resolved per view model, not
    // when the factory is built.
    return newInstance(contactsProvider.get(), actionsProvider.get());
  }

  public static ContactsMatchViewModel_Factory create(Provider<ContactsRepository> contactsProvider,
      Provider<ContactActions> actionsProvider) {
    return new ContactsMatchViewModel_Factory(contactsProvider, actionsProvider);
  }

  /**
   * Skips the providers entirely, for callers that already hold both dependencies.
   */
  public static ContactsMatchViewModel newInstance(ContactsRepository contacts, ContactActions actions) {
    return new ContactsMatchViewModel(contacts, actions);
  }
}
