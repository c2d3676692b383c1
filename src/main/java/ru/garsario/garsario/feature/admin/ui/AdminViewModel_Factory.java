/*
 * Wires AdminViewModel from the admin repository, the app settings repository, the auth repository
 * and a coroutine dispatcher. The scope metadata is empty, so the view model is unscoped. The
 * qualifier metadata names IoDispatcher as the qualifier tied to the dispatcher dependency. get()
 * resolves the four providers in order and passes them to newInstance(), the only constructor
 * call.
 */
package ru.garsario.garsario.feature.admin.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineDispatcher;

import ru.garsario.garsario.feature.admin.data.AdminRepository;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository;

@ScopeMetadata
@QualifierMetadata("ru.garsario.garsario.core.di.IoDispatcher")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AdminViewModel_Factory implements Factory<AdminViewModel> {
  private final Provider<AdminRepository> repoProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<AuthRepository> authProvider;

  // Held as a provider rather than a dispatcher value, so the dispatcher is looked up each time
  // get() runs.
  private final Provider<CoroutineDispatcher> ioProvider;

  private AdminViewModel_Factory(Provider<AdminRepository> repoProvider,
      Provider<AppSettingsRepository> appSettingsProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    this.repoProvider = repoProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.authProvider = authProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public AdminViewModel get() {
    // Arguments are resolved left to right: repository, app settings, auth, then the dispatcher.
    return newInstance(repoProvider.get(), appSettingsProvider.get(), authProvider.get(), ioProvider.get());
  }

  public static AdminViewModel_Factory create(Provider<AdminRepository> repoProvider,
      Provider<AppSettingsRepository> appSettingsProvider, Provider<AuthRepository> authProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    return new AdminViewModel_Factory(repoProvider, appSettingsProvider, authProvider, ioProvider);
  }

  // Parameter order matches the constructor, and since all four types differ, a mix-up of
  // arguments is caught at compile time.
  public static AdminViewModel newInstance(AdminRepository repo,
      AppSettingsRepository appSettings, AuthRepository auth, CoroutineDispatcher io) {
    return new AdminViewModel(repo, appSettings, auth, io);
  }
}
