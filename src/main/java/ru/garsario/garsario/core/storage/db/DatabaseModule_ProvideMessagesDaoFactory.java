/*
 * Obtains MessagesDao from an AppDatabase through DatabaseModule, following the same pattern as
 * the chats DAO factory. Its scope annotation is empty, so nothing here caches the DAO. Each get()
 * resolves the database and requests the DAO from the module again.
 */
package ru.garsario.garsario.core.storage.db;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.chats.data.db.MessagesDao;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class DatabaseModule_ProvideMessagesDaoFactory implements Factory<MessagesDao> {
  private final Provider<AppDatabase> dbProvider;

  private DatabaseModule_ProvideMessagesDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public MessagesDao get() {
    // The database is resolved before the module call, so an error while building the database
    // prevents the DAO lookup entirely.
    return provideMessagesDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideMessagesDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideMessagesDaoFactory(dbProvider);
  }

  public static MessagesDao provideMessagesDao(AppDatabase db) {
    // A null from the module becomes a NullPointerException here instead of an injected null DAO.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideMessagesDao(db));
  }
}
