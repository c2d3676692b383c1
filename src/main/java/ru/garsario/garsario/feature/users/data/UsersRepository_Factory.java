/*
 * Builds UsersRepository objects from providers for the users API, the auth repository and the
 * JSON disk cache. create stores the three providers, and they are only asked for values when get
 * runs, first the API, then auth, then the disk cache. newInstance then passes those values to the
 * repository constructor. Each get call here makes a new repository, because nothing in this class
 * enforces the singleton scope named in the metadata annotation.
 */
package ru.garsario.garsario.feature.users.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.cache.JsonDiskCache;
import ru.garsario.garsario.feature.auth.data.AuthRepository;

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
public final class UsersRepository_Factory implements Factory<UsersRepository> {
  private final Provider<UsersApi> apiProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<JsonDiskCache> diskProvider;

  private UsersRepository_Factory(Provider<UsersApi> apiProvider,
      Provider<AuthRepository> authProvider, Provider<JsonDiskCache> diskProvider) {
    this.apiProvider = apiProvider;
    this.authProvider = authProvider;
    this.diskProvider = diskProvider;
  }

  @Override
  public UsersRepository get() {
    // The order of the arguments follows the constructor parameters; each provider is called
    // exactly once per get.
    return newInstance(apiProvider.get(), authProvider.get(), diskProvider.get());
  }

  public static UsersRepository_Factory create(Provider<UsersApi> apiProvider,
      Provider<AuthRepository> authProvider, Provider<JsonDiskCache> diskProvider) {
    return new UsersRepository_Factory(apiProvider, authProvider, diskProvider);
  }

  public static UsersRepository newInstance(UsersApi api, AuthRepository auth,
      JsonDiskCache disk) {
    return new UsersRepository(api, auth, disk);
  }
}
