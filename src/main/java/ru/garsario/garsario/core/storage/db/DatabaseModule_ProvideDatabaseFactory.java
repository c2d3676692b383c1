/*
 * Creates the singleton-scoped AppDatabase by delegating to DatabaseModule with the TokenStorage.
 * Token storage is resolved first, so building the database cannot start until that dependency is
 * available. The DAO factories in this package take an AppDatabase provider and derive their DAOs
 * from the database it yields.
 */
package ru.garsario.garsario.core.storage.db;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.core.api.TokenStorage;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class DatabaseModule_ProvideDatabaseFactory implements Factory<AppDatabase> {
  private final Provider<TokenStorage> tokensProvider;

  private DatabaseModule_ProvideDatabaseFactory(Provider<TokenStorage> tokensProvider) {
    this.tokensProvider = tokensProvider;
  }

  @Override
  public AppDatabase get() {
    return provideDatabase(tokensProvider.get());
  }

  public static DatabaseModule_ProvideDatabaseFactory create(
      Provider<TokenStorage> tokensProvider) {
    return new DatabaseModule_ProvideDatabaseFactory(tokensProvider);
  }

  public static AppDatabase provideDatabase(TokenStorage tokens) {
    // The module's result is null-checked before it is returned, so a null surfaces as a
    // NullPointerException at injection time instead of later.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideDatabase(tokens));
  }
}
