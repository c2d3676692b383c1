/*
 * Dagger factory for TargetMessage that holds one provider for each injected dependency. get()
 * asks every provider and passes the results to the four-argument constructor, which creates a
 * fresh TargetHttp transport each time. The scope metadata records Singleton, but nothing in this
 * class caches an instance, so scoping depends on the component that wraps it.
 */
package ru.garsario.garsario.core.push;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.storage.db.AppDatabase;
import ru.garsario.garsario.feature.chats.data.HistoryBoundary;

@ScopeMetadata(value = "javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TargetMessage_Factory implements Factory<TargetMessage> {
  // The providers are kept unresolved, and nothing is fetched from them until get().
  private final Provider<TokenStorage> tokensProvider;

  private final Provider<AppDatabase> dbProvider;

  private final Provider<HistoryBoundary> boundaryProvider;

  private final Provider<TargetVisibility> visibilityProvider;

  // The constructor is private, so instances come only from create(), which keeps all provider
  // wiring in one place.
  private TargetMessage_Factory(Provider<TokenStorage> tokensProvider,
      Provider<AppDatabase> dbProvider, Provider<HistoryBoundary> boundaryProvider,
      Provider<TargetVisibility> visibilityProvider) {
    this.tokensProvider = tokensProvider;
    this.dbProvider = dbProvider;
    this.boundaryProvider = boundaryProvider;
    this.visibilityProvider = visibilityProvider;
  }

  @Override
  public TargetMessage get() {
    // Every call fetches all four dependencies in constructor order and builds a new
    // TargetMessage. A TargetVisibility is resolved through its own provider first.
    return newInstance(tokensProvider.get(), dbProvider.get(), boundaryProvider.get(), visibilityProvider.get());
  }

  public static TargetMessage_Factory create(Provider<TokenStorage> tokensProvider,
      Provider<AppDatabase> dbProvider, Provider<HistoryBoundary> boundaryProvider,
      Provider<TargetVisibility> visibilityProvider) {
    return new TargetMessage_Factory(tokensProvider, dbProvider, boundaryProvider, visibilityProvider);
  }

  public static TargetMessage newInstance(TokenStorage tokens, AppDatabase db,
      HistoryBoundary boundary, TargetVisibility visibility) {
    return new TargetMessage(tokens, db, boundary, visibility);
  }
}
