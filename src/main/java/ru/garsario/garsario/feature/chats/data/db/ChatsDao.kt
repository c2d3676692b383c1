package ru.garsario.garsario.feature.chats.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatsDao {
    /** Per-chat count of the owner's sent text/media messages since [sinceMs], ignoring cleared history. */
    @Query(
        "SELECT m.chatId, COUNT(*) AS mine, MAX(m.createdAt) AS lastMineAt\n" +
            "        FROM messages m INNER JOIN chats c ON c.id = m.chatId\n" +
            "        WHERE m.senderId = :ownerId AND m.pending = 0 AND m.type IN ('text', 'media')\n" +
            "        AND m.createdAt >= :sinceMs AND (c.clearedAt IS NULL OR m.createdAt > c.clearedAt)\n" +
            "        GROUP BY m.chatId",
    )
    /**
     * Pending rows and types other than text or media are not counted. The comparison with
     * clearedAt is strict, so a message created exactly at clearedAt is hidden. A chat with no
     * matching messages gets no row.
     */
    fun observeNewChatActivity(
        ownerId: String,
        sinceMs: Long,
    ): Flow<List<NewChatActivityRow>>

    @Query("SELECT * FROM chats ORDER BY position")
    fun observeAll(): Flow<List<ChatRow>>

    @Query("SELECT * FROM chats ORDER BY position")
    suspend fun all(): List<ChatRow>

    @Query("SELECT * FROM chats WHERE id = :id")
    suspend fun get(id: String): ChatRow?

    @Query("SELECT * FROM chats WHERE id = :id")
    fun observe(id: String): Flow<ChatRow?>

    @Query("DELETE FROM chats")
    suspend fun clear()

    /**
     * REPLACE deletes a row with the same id and inserts the new one, so every column comes from
     * the new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<ChatRow>)

    /** Replaces the whole list atomically. */
    @Transaction
    suspend fun replaceAll(rows: List<ChatRow>) {
        // Under @Transaction the delete and insert commit together, so readers see the old list or
        // the new one and never an empty table in between. An empty list leaves the table empty.
        clear()
        insertAll(rows)
    }

    @Query("UPDATE chats SET unread = :unread WHERE id = :id")
    suspend fun setUnread(id: String, unread: Int)

    @Query("UPDATE chats SET pinned = :pinned WHERE id = :id")
    suspend fun setPinned(id: String, pinned: Boolean)

    @Query("UPDATE chats SET muted = :muted WHERE id = :id")
    suspend fun setMuted(id: String, muted: Boolean)

    @Query("UPDATE chats SET avatarUrl = :url WHERE id = :id")
    suspend fun setAvatar(
        id: String,
        url: String,
    )

    // Archiving a chat always unpins it in the same statement.
    // Unarchiving does not restore the pin.
    @Query("UPDATE chats SET archived = :archived, pinned = CASE WHEN :archived THEN 0 ELSE pinned END WHERE id = :id")
    suspend fun setArchived(id: String, archived: Boolean)

    @Query("UPDATE chats SET markedUnread = :marked WHERE id = :id")
    suspend fun setMarkedUnread(id: String, marked: Boolean)

    /**
     * Keyed by peerId, so every chat with that peer changes at once.
     */
    @Query("UPDATE chats SET peerBlocked = :blocked WHERE peerId = :peerId")
    suspend fun setPeerBlocked(peerId: String, blocked: Boolean)

    /** Clear-history: remember where, and drop the preview that points at a wiped chat. */
    @Query(
        "UPDATE chats SET clearedAt = :at, unread = 0, markedUnread = 0, lastText = NULL, " +
            "lastAt = NULL, lastSenderId = NULL, lastSenderName = NULL, lastKind = NULL, lastStatus = NULL " +
            "WHERE id = :id",
    )
    /**
     * observeNewChatActivity then hides messages created at or before this time. Only the
     * listed preview columns are nulled.
     */
    suspend fun markCleared(id: String, at: Long)

    @Query("DELETE FROM chats WHERE id = :id")
    suspend fun delete(id: String)

    /** A sender's latest non-empty name seen in stored messages. */
    @Query("SELECT senderName FROM messages WHERE senderId = :senderId AND senderName != '' ORDER BY createdAt DESC LIMIT 1")
    suspend fun senderName(senderId: String): String?

    // ── Favorites ──
    @Query("SELECT chatId FROM chat_favorites")
    fun observeFavorites(): Flow<List<String>>

    /**
     * IGNORE makes re-adding a chat that is already a favorite do nothing instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addFavorites(rows: List<FavoriteChatRow>)

    /**
     * An empty list deletes nothing.
     */
    @Query("DELETE FROM chat_favorites WHERE chatId IN (:ids)")
    suspend fun removeFavorites(ids: List<String>)

    @Query("DELETE FROM chat_favorites")
    suspend fun clearFavorites()

}
