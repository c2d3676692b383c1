/*
 * Supplies QrLoginViewModel objects: create stores one DeviceLinkRepository provider, and each get
 * resolves it and hands the result to newInstance. Nothing is cached, so every call gives a new
 * view model.
 */
package ru.garsario.garsario.feature.auth.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.auth.data.DeviceLinkRepository;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class QrLoginViewModel_Factory implements Factory<QrLoginViewModel> {
  private final Provider<DeviceLinkRepository> repoProvider;

  private QrLoginViewModel_Factory(Provider<DeviceLinkRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public QrLoginViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static QrLoginViewModel_Factory create(Provider<DeviceLinkRepository> repoProvider) {
    return new QrLoginViewModel_Factory(repoProvider);
  }

  /**
   * Builds the view model directly from a ready repository, without going through the provider.
   */
  public static QrLoginViewModel newInstance(DeviceLinkRepository repo) {
    return new QrLoginViewModel(repo);
  }
}
