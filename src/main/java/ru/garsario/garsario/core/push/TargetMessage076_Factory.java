package ru.garsario.garsario.core.push;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.api.TokenStorage;
import ru.garsario.garsario.core.storage.db.AppDatabase;
import ru.garsario.garsario.feature.chats.data.HistoryBoundary076;

@ScopeMetadata(value = "javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TargetMessage076_Factory implements Factory<TargetMessage076> {
  private final Provider<TokenStorage> tokensProvider;

  private final Provider<AppDatabase> dbProvider;

  private final Provider<HistoryBoundary076> boundaryProvider;

  private final Provider<TargetVisibility076> visibilityProvider;

  // The constructor is private, so instances come only from create(), which keeps all provider
  // wiring in one place.
  private TargetMessage076_Factory(Provider<TokenStorage> tokensProvider,
      Provider<AppDatabase> dbProvider, Provider<HistoryBoundary076> boundaryProvider,
      Provider<TargetVisibility076> visibilityProvider) {
    this.tokensProvider = tokensProvider;
    this.dbProvider = dbProvider;
    this.boundaryProvider = boundaryProvider;
    this.visibilityProvider = visibilityProvider;
  }

  @Override
  public TargetMessage076 get() {
    // Every call fetches all four dependencies in constructor order and builds a new
    // TargetMessage076. A TargetVisibility076 is resolved through its own provider first.
    return newInstance(tokensProvider.get(), dbProvider.get(), boundaryProvider.get(), visibilityProvider.get());
  }

  public static TargetMessage076_Factory create(Provider<TokenStorage> tokensProvider,
      Provider<AppDatabase> dbProvider, Provider<HistoryBoundary076> boundaryProvider,
      Provider<TargetVisibility076> visibilityProvider) {
    return new TargetMessage076_Factory(tokensProvider, dbProvider, boundaryProvider, visibilityProvider);
  }

  public static TargetMessage076 newInstance(TokenStorage tokens, AppDatabase db,
      HistoryBoundary076 boundary, TargetVisibility076 visibility) {
    return new TargetMessage076(tokens, db, boundary, visibility);
  }
}
