package ru.garsario.garsario.core.storage.db

import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import dagger.Module
import dagger.Provides
import java.io.File
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.feature.chats.data.db.CHAT_DB_MIGRATIONS
import ru.garsario.garsario.feature.chats.data.db.ChatsDao
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

/**
 * Provides the single Room-backed persistence database ([AppDatabase]) and its DAOs.
 */
@Module
object DatabaseModule {

    /**
     * Singleton so every DAO comes from one database instance and therefore one epoch-fenced
     * driver wrapper.
     */
    @Provides
    @Singleton
    fun provideDatabase(tokens: TokenStorage): AppDatabase {
        val db = Room.databaseBuilder<AppDatabase>(
            name = File(AppDirs.filesDir, "xion.db").absolutePath,
        )
            // Bundled SQLite, wrapped so transactions are fenced by the session epoch.
            .setDriver(EpochCommitDriver(BundledSQLiteDriver()))
            .setQueryCoroutineContext(Dispatchers.IO)            // main-safe coroutine queries
            .addMigrations(*CHAT_DB_MIGRATIONS)
            // The epoch-guarded connection reads the live epoch from this token store.
            .build()
            .also { it.transactionTokens = tokens }
        // The token binding is applied to the built instance before it is returned, so no injected
        // DAO sees a database without it.
        return db
    }

    /**
     * Not scoped: each injection asks the singleton database for its DAO again.
     */
    @Provides
    fun provideChatsDao(db: AppDatabase): ChatsDao = db.chats()

    @Provides
    fun provideMessagesDao(db: AppDatabase): MessagesDao = db.messages()
}
