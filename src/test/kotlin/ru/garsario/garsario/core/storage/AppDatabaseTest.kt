/*
 * Checks the database as DatabaseModule opens it. A message row written in a transaction reads
 * back equal, JSON columns and nulls included. A transaction whose session ends before commit
 * throws and leaves no row behind.
 */
package ru.garsario.garsario.core.storage

import java.util.concurrent.CancellationException
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import ru.garsario.garsario.core.api.MemoryTokens
import ru.garsario.garsario.core.storage.db.DatabaseModule
import ru.garsario.garsario.core.storage.db.withTransaction
import ru.garsario.garsario.feature.chats.data.db.MessageRow

/** The database as DatabaseModule opens it (XION_HOME is set to a folder under target/ for tests). */
class AppDatabaseTest {
    private val tokens = MemoryTokens("a", "r")
    /**
     * The database is opened with these tokens, and clearing them ends the session the transaction
     * test relies on.
     */
    private val db = DatabaseModule.provideDatabase(tokens)

    @AfterTest fun close() = db.close()

    private fun row(id: String) = MessageRow(
        id = id, chatId = "c1", senderId = "u1", text = "привет", createdAt = 1_000L, sortKey = 1_000L,
        senderName = "Анна", senderAvatar = null, attachmentsJson = "[]", replyToId = null, replyToText = null,
        replyToSender = null, replyToDeleted = false, editedAt = null, reactionsJson = """{"👍":["u2"]}""",
        forwardedFrom = null, status = "sent", type = "text", callJson = null, pending = false, uploadedJson = null,
    )

    @Test
    fun `a stored message reads back as it was written`() = runBlocking {
        // The nanoTime suffix gives every run a fresh id, so rows left in the same folder by
        // earlier runs cannot satisfy the assertions.
        val id = "m-${System.nanoTime()}"
        db.withTransaction { db.messages().upsert(row(id)) }
        assertEquals(row(id), db.messages().get(id))
    }

    @Test
    fun `a transaction whose session ended before the commit is rolled back`() = runBlocking {
        val id = "m-${System.nanoTime()}"
        assertFailsWith<CancellationException> {
            db.withTransaction {
                db.messages().upsert(row(id))
                // Clearing the tokens ends the session inside the transaction, so withTransaction
                // throws CancellationException and the upsert is rolled back.
                tokens.clear()
            }
        }
        assertNull(db.messages().get(id))
    }
}
