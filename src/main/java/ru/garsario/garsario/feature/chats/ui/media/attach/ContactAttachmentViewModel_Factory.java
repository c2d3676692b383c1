/*
 * Builds ContactAttachmentViewModel through Dagger. create() only stores the four providers and
 * resolves none of them. get() resolves each provider on every call and passes the results to
 * newInstance, which calls the constructor directly. Because newInstance is static and takes ready
 * objects, it can build a view model without any providers. A provider that fails therefore
 * surfaces at get(), not at create().
 */
package ru.garsario.garsario.feature.chats.ui.media.attach;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.chats.ui.media.prep.MediaPrepFiles;
import ru.garsario.garsario.feature.contacts.data.ContactNames;
import ru.garsario.garsario.feature.users.data.UsersRepository;

/**
 * No scope is recorded, so every get() yields a separate ContactAttachmentViewModel; nothing is
 * shared between callers.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ContactAttachmentViewModel_Factory implements Factory<ContactAttachmentViewModel> {
  // Each provider field is final and set once. get() asks every provider again, so whether the
  // repositories are shared depends on each provider's own binding.
  private final Provider<UsersRepository> usersProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ContactNames> namesProvider;

  private final Provider<MediaPrepFiles> filesProvider;

  // Private, so instances come only through create(), which takes providers rather than objects
  // and so defers resolving them until get().
  private ContactAttachmentViewModel_Factory(Provider<UsersRepository> usersProvider,
      Provider<AuthRepository> authProvider, Provider<ContactNames> namesProvider,
      Provider<MediaPrepFiles> filesProvider) {
    this.usersProvider = usersProvider;
    this.authProvider = authProvider;
    this.namesProvider = namesProvider;
    this.filesProvider = filesProvider;
  }

  @Override
  public ContactAttachmentViewModel get() {
    // Arguments follow the constructor order users, auth, names, files; any reordering here or in
    // newInstance must match the constructor signature.
    return newInstance(usersProvider.get(), authProvider.get(), namesProvider.get(), filesProvider.get());
  }

  public static ContactAttachmentViewModel_Factory create(
      Provider<UsersRepository> usersProvider, Provider<AuthRepository> authProvider,
      Provider<ContactNames> namesProvider, Provider<MediaPrepFiles> filesProvider) {
    return new ContactAttachmentViewModel_Factory(usersProvider, authProvider, namesProvider, filesProvider);
  }

  public static ContactAttachmentViewModel newInstance(UsersRepository users, AuthRepository auth,
      ContactNames names, MediaPrepFiles files) {
    return new ContactAttachmentViewModel(users, auth, names, files);
  }
}
