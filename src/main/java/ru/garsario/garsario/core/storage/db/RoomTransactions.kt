/*
 * Runs Room work under a CapturedCommit stamp, which is kept in a thread-local and carried into
 * coroutines as a context element. A stamp pairs the database's transactionTokens with the
 * sessionEpoch read under the tokens' lock, plus an isCurrent check. checkCapturedSession throws
 * CancellationException once the epoch has moved or the check fails. withCapturedSession checks
 * before and after its block. publishCapturedSession runs its check and block under one hold of
 * the tokens lock.
 */
package ru.garsario.garsario.core.storage.db

import androidx.room.RoomDatabase
import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext

suspend fun <R> RoomDatabase.withTransaction(block: suspend () -> R): R {
    // Databases that are not AppDatabase, or have null tokens, get a plain immediate transaction
    // with no stamp.
    val tokens = (this as? AppDatabase)?.transactionTokens
        ?: return useWriterConnection { transactor ->
            transactor.immediateTransaction { block() }
        }
    // An enclosing stamp for the same tokens is reused, so nested transactions keep its epoch;
    // otherwise the current epoch is captured.
    val stamp = CapturedCommit.current.get()
        ?.takeIf { it.tokens === tokens }
        ?: synchronized(tokens) {
            CapturedCommit(tokens, tokens.sessionEpoch)
        }
    // Take and release the writer connection once with no captured session bound
    withContext(CapturedCommit.current.asContextElement(null)) {
        useWriterConnection { }
    }
    return withContext(CapturedCommit.current.asContextElement(stamp)) {
        useWriterConnection { transactor ->
            transactor.immediateTransaction { block() }
        }
    }
}

internal suspend fun <R> AppDatabase.withCapturedSession(
    isCurrent: () -> Boolean = { true },
    block: suspend () -> R,
): R {
    val tokens = transactionTokens ?: return block()
    val stamp = CapturedCommit.current.get()
        ?.takeIf { it.tokens === tokens }
        ?.let { parent ->
            synchronized(tokens) {
                // A nested stamp keeps the parent's epoch and stays current only while both the
                // parent's check and the new one pass.
                CapturedCommit(
                    tokens = tokens,
                    epoch = parent.epoch,
                    isCurrent = { parent.isCurrent() && isCurrent() },
                )
            }
        }
        ?: synchronized(tokens) {
            CapturedCommit(tokens, tokens.sessionEpoch, isCurrent)
        }
    return withContext(CapturedCommit.current.asContextElement(stamp)) {
        checkCapturedSession()
        block.invoke().also { checkCapturedSession() }
    }
}

internal fun AppDatabase.checkCapturedSession() {
    // With no bound stamp there is nothing to check.
    val stamp = CapturedCommit.current.get() ?: return
    synchronized(stamp.tokens) {
        if (stamp.tokens.sessionEpoch != stamp.epoch || !stamp.isCurrent.invoke()) {
            throw CancellationException("Obsolete database session")
        }
    }
}

internal fun <R> AppDatabase.publishCapturedSession(block: () -> R): R {
    val stamp = CapturedCommit.current.get() ?: return block()
    return synchronized(stamp.tokens) {
        checkCapturedSession()
        block()
    }
}
