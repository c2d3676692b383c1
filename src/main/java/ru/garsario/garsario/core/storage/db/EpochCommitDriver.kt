/*
 * Wraps a SQLite driver so that transactions begun under a stamp in CapturedCommit commit only
 * while that stamp's epoch still matches. The caller sets the thread-local stamp on the thread
 * that steps BEGIN; the statement wrapper reads it there and keeps it in the connection wrapper,
 * and the matching COMMIT uses that remembered stamp rather than the thread-local. Only step is
 * intercepted; every other call delegates to the real connection and statement.
 */
package ru.garsario.garsario.core.storage.db

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.SQLiteStatement
import java.util.concurrent.CancellationException

/**
 * Epoch-aware database driver wrapper.
 *
 * A `BEGIN` stepped while [CapturedCommit.current] holds a stamp only runs if the stamp's
 * epoch is still the token store's session epoch and the stamp is still current; otherwise a
 * [CancellationException] is thrown. The stamp is then remembered on the connection, and the
 * matching `COMMIT`/`END` re-checks it under the token store's lock: on a stale epoch the
 * transaction is rolled back and a [CancellationException] is thrown instead of committing.
 */
internal class EpochCommitDriver(private val actual: SQLiteDriver) : SQLiteDriver {
    override fun open(fileName: String): SQLiteConnection {
        val connection = actual.open(fileName)
        // Each opened connection gets its own wrapper, so the remembered stamp is per-connection
        // state.
        return object : SQLiteConnection by connection {
            // The stamp of the transaction whose BEGIN passed the epoch check (set only AFTER
            // the real BEGIN executed).
            private var captured: CapturedCommit? = null

            // The statement's kind is decided once from its SQL at prepare time; the checks run
            // only when step is called, and every step of the same prepared statement is judged
            // the same way.
            override fun prepare(sql: String): SQLiteStatement {
                val statement = connection.prepare(sql)
                // Case, surrounding whitespace and one trailing semicolon are ignored, e.g. "begin
                // immediate transaction;" becomes "BEGIN IMMEDIATE TRANSACTION".
                val normalized = sql.trim().uppercase().removeSuffix(";")
                // BEGIN DEFERRED and BEGIN IMMEDIATE count as BEGIN, but BEGINX does not, since a
                // space must follow the keyword.
                val isBegin = normalized == "BEGIN" || normalized.startsWith("BEGIN ")
                // Only exact forms match: commit; matches, but COMMIT with two spaces before
                // TRANSACTION does not and is stepped without the epoch check.
                val isCommit =
                    normalized in setOf("COMMIT", "COMMIT TRANSACTION", "END", "END TRANSACTION")
                // ROLLBACK TO a savepoint is not in this set, so the stamp survives a partial
                // rollback.
                val isEnding =
                    normalized in setOf("ROLLBACK", "ROLLBACK TRANSACTION") || isCommit
                return object : SQLiteStatement by statement {
                    override fun step(): Boolean {
                        if (isBegin) {
                            // With no stamp, BEGIN runs unchecked and any older stamp is dropped,
                            // so a later COMMIT is not judged against it.
                            val stamp = CapturedCommit.current.get()
                                ?: return statement.step().also {
                                    captured = null
                                }
                            // Validate the epoch under the token store's lock before BEGIN runs.
                            synchronized(stamp.tokens) {
                                // Checked before the real BEGIN, so a stale caller never opens a
                                // transaction at all.
                                if (stamp.tokens.sessionEpoch != stamp.epoch || !stamp.isCurrent()) {
                                    // Thrown before the real BEGIN steps, so captured keeps
                                    // whatever it held.
                                    throw CancellationException("Obsolete database transaction")
                                }
                            }
                            // If the real BEGIN throws, captured is left as it was.
                            return statement.step().also {
                                // Remembered only once BEGIN has stepped without throwing.
                                captured = stamp
                            }
                        }
                        // A local copy keeps one stamp for both the check and the lock.
                        val capturedSnapshot = captured
                        if (isCommit && capturedSnapshot != null) {
                            // Validate the epoch and run the COMMIT under the same lock.
                            val result: Boolean
                            // The same lock is held from the check through the COMMIT step,
                            // closing the gap between validation and commit.
                            synchronized(capturedSnapshot.tokens) {
                                // isCurrent is invoked while the TokenStorage instance is locked,
                                // so it runs in the same critical section as the epoch read.
                                if (capturedSnapshot.tokens.sessionEpoch != capturedSnapshot.epoch ||
                                    !capturedSnapshot.isCurrent()
                                ) {
                                    // Stale epoch: roll the transaction back instead of committing.
                                    try {
                                        // Issued on the raw connection so the rollback bypasses
                                        // this wrapper; the stamp is cleared even if the rollback
                                        // fails.
                                        connection.prepare("ROLLBACK TRANSACTION").use { it.step() }
                                    } finally {
                                        captured = null
                                    }
                                    // Reached only after the rollback stepped, so the caller gets
                                    // cancellation instead of the COMMIT result, with the
                                    // transaction already undone.
                                    throw CancellationException("Obsolete database commit")
                                }
                                // Valid epoch: this COMMIT is the real terminal.
                                result = statement.step()
                                // Cleared only after the COMMIT step returns.
                                captured = null
                            }
                            return result
                        }
                        // Statements inside a transaction, ROLLBACKs and COMMITs without a stamp
                        // pass straight through.
                        return statement.step().also {
                            // A COMMIT or ROLLBACK that ran ends its transaction.
                            if (isEnding) captured = null
                        }
                    }
                }
            }
        }
    }
}
