/*
 * Creates FeedViewModel instances from the feed, auth and families repositories plus ActiveFamily
 * and ReportedContent. create() wraps five providers in a factory, and get() pulls one value from
 * each and passes them through newInstance to the constructor. Nothing is cached here, so every
 * get() costs five provider calls and yields a distinct view model.
 */
package ru.garsario.garsario.feature.feed.ui;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.ActiveFamily;
import ru.garsario.garsario.feature.auth.data.AuthRepository;
import ru.garsario.garsario.feature.families.data.FamiliesRepository;
import ru.garsario.garsario.feature.feed.data.FeedRepository;
import ru.garsario.garsario.feature.safety.data.ReportedContent;

/**
 * The empty scope annotation records no scope for FeedViewModel, unlike the Singleton marking on
 * the FeedApi and repository factories.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FeedViewModel_Factory implements Factory<FeedViewModel> {
  private final Provider<FeedRepository> repoProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<FamiliesRepository> familiesProvider;

  private final Provider<ActiveFamily> activeFamilyProvider;

  private final Provider<ReportedContent> reportedProvider;

  // Private, so instances come only from create(); no provider is called until get().
  private FeedViewModel_Factory(Provider<FeedRepository> repoProvider,
      Provider<AuthRepository> authProvider, Provider<FamiliesRepository> familiesProvider,
      Provider<ActiveFamily> activeFamilyProvider, Provider<ReportedContent> reportedProvider) {
    this.repoProvider = repoProvider;
    this.authProvider = authProvider;
    this.familiesProvider = familiesProvider;
    this.activeFamilyProvider = activeFamilyProvider;
    this.reportedProvider = reportedProvider;
  }

  @Override
  public FeedViewModel get() {
    // Provider order matches the constructor: repo, auth, families, activeFamily, reported. Each
    // call asks all five again, so inputs from providers that build fresh objects differ between
    // view models.
    return newInstance(repoProvider.get(), authProvider.get(), familiesProvider.get(), activeFamilyProvider.get(), reportedProvider.get());
  }

  public static FeedViewModel_Factory create(Provider<FeedRepository> repoProvider,
      Provider<AuthRepository> authProvider, Provider<FamiliesRepository> familiesProvider,
      Provider<ActiveFamily> activeFamilyProvider, Provider<ReportedContent> reportedProvider) {
    return new FeedViewModel_Factory(repoProvider, authProvider, familiesProvider, activeFamilyProvider, reportedProvider);
  }

  // Usable without providers when all five values are already at hand. It adds no null checks of
  // its own.
  public static FeedViewModel newInstance(FeedRepository repo, AuthRepository auth,
      FamiliesRepository families, ActiveFamily activeFamily, ReportedContent reported) {
    return new FeedViewModel(repo, auth, families, activeFamily, reported);
  }
}
