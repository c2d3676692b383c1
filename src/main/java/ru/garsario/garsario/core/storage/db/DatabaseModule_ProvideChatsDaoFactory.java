/*
 * Obtains ChatsDao from an AppDatabase through DatabaseModule. Unlike the database factory, its
 * scope annotation is empty, so the binding is unscoped. Each get() resolves the database and asks
 * the module for a DAO again.
 */
package ru.garsario.garsario.core.storage.db;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import ru.garsario.garsario.feature.chats.data.db.ChatsDao;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class DatabaseModule_ProvideChatsDaoFactory implements Factory<ChatsDao> {
  /**
   * Supplies the database the DAO comes from, so every DAO obtained here is tied to whatever
   * database instance this provider returns.
   */
  private final Provider<AppDatabase> dbProvider;

  private DatabaseModule_ProvideChatsDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ChatsDao get() {
    return provideChatsDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideChatsDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new DatabaseModule_ProvideChatsDaoFactory(dbProvider);
  }

  public static ChatsDao provideChatsDao(AppDatabase db) {
    // A null DAO from the module triggers a NullPointerException here rather than reaching
    // injected classes.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideChatsDao(db));
  }
}
