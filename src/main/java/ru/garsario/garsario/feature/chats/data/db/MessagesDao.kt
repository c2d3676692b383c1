package ru.garsario.garsario.feature.chats.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface MessagesDao {
    /** Newest [limit] rows by sortKey. */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY sortKey DESC, id DESC LIMIT :limit")
    fun observeNewest(
        chatId: String,
        limit: Int,
    ): Flow<List<MessageRow>>

    /**
     * id DESC breaks ties between equal sortKeys, so repeated loads return the same order.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY sortKey DESC, id DESC LIMIT :limit")
    suspend fun newest(
        chatId: String,
        limit: Int,
    ): List<MessageRow>

    /** Server-confirmed rows only. */
    @Query("SELECT * FROM messages WHERE chatId = :chatId AND pending = 0 ORDER BY sortKey DESC, id DESC LIMIT :limit")
    suspend fun newestServer(
        chatId: String,
        limit: Int,
    ): List<MessageRow>

    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun get(id: String): MessageRow?

    @Query("SELECT COUNT(*) FROM messages WHERE chatId = :chatId")
    suspend fun count(chatId: String): Int

    /** Newest server createdAt in the cache. Pendings excluded. */
    @Query("SELECT MAX(createdAt) FROM messages WHERE chatId = :chatId AND pending = 0")
    suspend fun newestServerAt(chatId: String): Long?

    /** Oldest server createdAt in the cache. Pendings excluded. */
    @Query("SELECT MIN(createdAt) FROM messages WHERE chatId = :chatId AND pending = 0")
    suspend fun oldestServerAt(chatId: String): Long?

    @Query("SELECT id FROM messages WHERE chatId = :chatId AND pending = 0 AND createdAt >= :fromMs")
    suspend fun serverIdsFrom(
        chatId: String,
        fromMs: Long,
    ): List<String>

    /** Deletes server rows created before [beforeMs]. */
    @Query("DELETE FROM messages WHERE chatId = :chatId AND pending = 0 AND createdAt < :beforeMs")
    suspend fun deleteServerBefore(
        chatId: String,
        beforeMs: Long,
    )

    /** Deletes all server rows of a chat; pending rows stay. */
    @Query("DELETE FROM messages WHERE chatId = :chatId AND pending = 0")
    suspend fun deleteAllServer(chatId: String)

    /**
     * An empty list deletes nothing.
     */
    @Query("DELETE FROM messages WHERE id IN (:ids)")
    suspend fun deleteIds(ids: List<String>)

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Inserts, or updates the row with the same primary key in place instead of deleting it first.
     */
    @Upsert
    suspend fun upsertAll(rows: List<MessageRow>)

    @Upsert
    suspend fun upsert(row: MessageRow)

    /**
     * Oldest first by sortKey, the order pending rows are handled in.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId AND pending = 1 ORDER BY sortKey")
    suspend fun pending(chatId: String): List<MessageRow>

    /** Chats that still hold pending rows. */
    @Query("SELECT DISTINCT chatId FROM messages WHERE pending = 1")
    suspend fun chatsWithPending(): List<String>

    /**
     * An unknown id changes nothing.
     */
    @Query("UPDATE messages SET status = :status WHERE id = :id")
    suspend fun setStatus(
        id: String,
        status: String,
    )

    /** Sets status and text in one statement. */
    @Query("UPDATE messages SET status = :status, text = :text WHERE id = :id")
    suspend fun setStatusAndText(
        id: String,
        status: String,
        text: String?,
    )

    /** Sets the uploaded-attachment JSON of a row (keeps its id). */
    @Query("UPDATE messages SET uploadedJson = :json WHERE id = :id")
    suspend fun setUploaded(
        id: String,
        json: String?,
    )

    @Query("UPDATE messages SET reactionsJson = :json WHERE id = :id")
    suspend fun setReactions(
        id: String,
        json: String?,
    )

    /** Keeps only the newest [keep] server rows of a chat. */
    @Query(
        "DELETE FROM messages WHERE chatId = :chatId AND pending = 0 AND id NOT IN\n" +
            "           (SELECT id FROM messages WHERE chatId = :chatId AND pending = 0 ORDER BY sortKey DESC LIMIT :keep)",
    )
    /**
     * Pending rows are never deleted. A keep of 0 drops every server row of the chat. Rows that
     * share a sortKey at the cut-off have no tiebreak, so which of them stay is not fixed.
     */
    suspend fun trim(
        chatId: String,
        keep: Int,
    )

    /** Chats holding server rows authored by [senderId]. */
    @Query("SELECT DISTINCT chatId FROM messages WHERE senderId = :senderId AND pending = 0")
    suspend fun chatsWithSender(senderId: String): List<String>

    @Query("DELETE FROM messages")
    suspend fun clear()

    /** Per-chat aggregate of messages sent by [senderId] since [sinceMs]. */
    @Query(
        "SELECT chatId, COUNT(*) AS mine, MAX(createdAt) AS lastMineAt FROM messages\n" +
            "           WHERE senderId = :senderId AND createdAt >= :sinceMs GROUP BY chatId",
    )
    /**
     * Unlike observeNewChatActivity, this counts pending rows and every type, and ignores
     * clearedAt. With no matching rows it returns an empty list.
     */
    suspend fun myActivity(
        senderId: String,
        sinceMs: Long,
    ): List<ChatMineRow>

}
