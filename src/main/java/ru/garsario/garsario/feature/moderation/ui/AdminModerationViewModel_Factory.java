/*
 * Creates an AdminModerationViewModel by taking a ModerationRepository from its provider on each
 * get() call and passing it to the constructor.
 */
package ru.garsario.garsario.feature.moderation.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.moderation.data.ModerationRepository;

/**
 * The empty scope metadata means nothing is cached, so each get() builds a new view model. The
 * repository it receives comes from whatever binding the provider wraps.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class AdminModerationViewModel_Factory implements Factory<AdminModerationViewModel> {
  private final Provider<ModerationRepository> repoProvider;

  private AdminModerationViewModel_Factory(Provider<ModerationRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public AdminModerationViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static AdminModerationViewModel_Factory create(
      Provider<ModerationRepository> repoProvider) {
    return new AdminModerationViewModel_Factory(repoProvider);
  }

  public static AdminModerationViewModel newInstance(ModerationRepository repo) {
    return new AdminModerationViewModel(repo);
  }
}
