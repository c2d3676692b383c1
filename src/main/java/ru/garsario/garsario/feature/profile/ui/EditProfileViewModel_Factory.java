/*
 * Builds an EditProfileViewModel from the auth repository, the users repository and the
 * AvatarUploader. The stored providers are resolved in that order on every get() call and passed
 * to newInstance. Each call therefore yields a new view model, while the dependencies come from
 * their own bindings.
 */
package ru.garsario.garsario.feature.profile.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.profile.data.AvatarUploader;
import ru.garsario.garsario.feature.users.data.UsersRepository;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class EditProfileViewModel_Factory implements Factory<EditProfileViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<UsersRepository> usersProvider;

  /**
   * AvatarUploader is declared Singleton-scoped in its own factory's metadata, so the same
   * uploader can reach both this view model and ProfileViewModel.
   */
  private final Provider<AvatarUploader> avatarsProvider;

  private EditProfileViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<AvatarUploader> avatarsProvider) {
    this.authProvider = authProvider;
    this.usersProvider = usersProvider;
    this.avatarsProvider = avatarsProvider;
  }

  @Override
  public EditProfileViewModel get() {
    return newInstance(authProvider.get(), usersProvider.get(), avatarsProvider.get());
  }

  public static EditProfileViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<UsersRepository> usersProvider, Provider<AvatarUploader> avatarsProvider) {
    return new EditProfileViewModel_Factory(authProvider, usersProvider, avatarsProvider);
  }

  public static EditProfileViewModel newInstance(AuthRepository auth, UsersRepository users,
      AvatarUploader avatars) {
    return new EditProfileViewModel(auth, users, avatars);
  }
}
