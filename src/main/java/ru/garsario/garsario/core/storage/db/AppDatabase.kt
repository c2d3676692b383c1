/*
 * Declares the Room database over chat, message and favorite-chat tables; its subclass
 * AppDatabase_Impl supplies the schema and lazily creates each DAO on first access.
 */
package ru.garsario.garsario.core.storage.db

import androidx.compose.runtime.internal.StabilityInferred
import androidx.room.Database
import androidx.room.RoomDatabase
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.chats.data.db.ChatRow
import ru.garsario.garsario.feature.chats.data.db.ChatsDao
import ru.garsario.garsario.feature.chats.data.db.FavoriteChatRow
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

/**
 * Room-база версии 4: таблицы чатов, сообщений и избранных чатов.
 */
@Database(
    entities = [ChatRow::class, MessageRow::class, FavoriteChatRow::class],
    version = 4,
    exportSchema = true,
)
@StabilityInferred(parameters = 0)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Starts null, so any reader must handle the case where no TokenStorage has been assigned.
     */
    internal var transactionTokens: TokenStorage? = null

    /**
     * On AppDatabase_Impl, repeated calls return the same lazily built DAO instance.
     */
    abstract fun chats(): ChatsDao
    abstract fun messages(): MessagesDao
}
