/*
 * One favorited chat id per row; the key blocks duplicates.
 */
package ru.garsario.garsario.feature.chats.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_favorites")
data class FavoriteChatRow(@PrimaryKey val chatId: String)
