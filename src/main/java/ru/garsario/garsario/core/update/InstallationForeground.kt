/*
 * Drives an installation journal for the signed-in session. foreground checks readiness and the
 * captured session, enqueues a snapshot, rechecks currency, then runs a foreground pass whose
 * sends recheck it again and which is told whether this confirmation still needs sending. The
 * journal is created on first use and kept, with consumed, in fields shared by all three entry
 * points. captureLogout takes a cleanup ticket for an unchanged session, and logout spends it and
 * forgets that login's consumed confirmation. Failures other than cancellation become RETRY, null
 * or false.
 */
package ru.garsario.garsario.core.update

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs installation journal steps for the current session. The mutex
 * serializes foreground steps, logout capture and logout on the IO dispatcher.
 */
class InstallationForeground(
    private val readiness: () -> String? = { null },
    private val capture: () -> InstallationSession?,
    private val snapshot: () -> InstallationSnapshot,
    private val journalFactory: () -> InstallationJournal,
    private val send: suspend (
        InstallationSession,
        InstallationSnapshot,
        () -> Boolean,
    ) -> InstallationResponse,
) {
    // Guards journal and consumed; every public entry point holds it for its whole body, so runs
    // of one instance never overlap.
    private val mutex = Mutex()
    private var journal: InstallationJournal? = null
    // Owner key, login epoch and confirmation revision recorded after a pass that ended while its
    // session was still current.
    private var consumed: Triple<String, Long, Long>? = null

    @Suppress("TooGenericExceptionCaught")
    suspend fun foreground(launch: Boolean = false): InstallationJournal.Outcome =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                try {
                    // A null readiness means off; otherwise its string is the config that every
                    // later isCurrent call must see unchanged.
                    val config = readiness() ?: return@withContext InstallationJournal.Outcome.OFF
                    val captured = capture() ?: return@withContext InstallationJournal.Outcome.STALE
                    // A missing revision, bearer or owner key reports STALE rather than OFF,
                    // because readiness has already passed and only the session data is unusable.
                    if (
                        captured.confirmationRevision <= 0L ||
                            captured.bearer.isBlank() ||
                            captured.ownerKey.isBlank()
                    ) {
                        return@withContext InstallationJournal.Outcome.STALE
                    }
                    if (!isCurrent(config, captured)) {
                        return@withContext InstallationJournal.Outcome.STALE
                    }

                    // The journal is created on the first foreground run and then reused for all
                    // later sessions, so logout capture and logout do nothing until one run has
                    // happened.
                    val queue = journal ?: journalFactory().also { journal = it }
                    // The journal gets lambdas rather than values, so it can recheck ownership and
                    // currency and take a fresh snapshot itself.
                    val queued = queue.enqueue(
                        ownerKey = { captured.ownerKey },
                        config = config,
                        current = { isCurrent(config, captured) },
                        snapshot = snapshot,
                    )
                    if (
                        queued == InstallationJournal.Outcome.STALE ||
                        queued == InstallationJournal.Outcome.OFF
                    ) {
                        // STALE or OFF from enqueue ends the run before any foreground pass; every
                        // other outcome continues.
                        return@withContext queued
                    }
                    // Enqueue can take long enough for the session or config to change, so
                    // currency is checked again before the foreground pass.
                    if (!isCurrent(config, captured)) {
                        return@withContext InstallationJournal.Outcome.STALE
                    }

                    // The revision is part of this identity, so a new revision under the same
                    // login counts as unconfirmed again.
                    val confirmation = Triple(
                        captured.ownerKey,
                        captured.loginEpoch,
                        captured.confirmationRevision,
                    )
                    // authConfirmed is true unless consumed equals this exact triple: after a
                    // current pass for (k, 7, 3), another pass for (k, 7, 3) sends false, while
                    // revision 4 sends true.
                    val outcome = queue.foreground(
                        ownerKey = { captured.ownerKey },
                        config = config,
                        current = { isCurrent(config, captured) },
                        launch = launch,
                        authConfirmed = consumed != confirmation,
                        send = { body, owned ->
                            send(captured, body) {
                                // Checked at the moment of sending, so a session switch or lost
                                // ownership during the pass stops further sends.
                                isCurrent(config, captured) && owned()
                            }
                        },
                    )
                    // A pass that ends after the session changed is not recorded, so the next pass
                    // for that confirmation is sent as confirmed again.
                    if (isCurrent(config, captured)) {
                        consumed = confirmation
                    }
                    // The pass outcome is returned as is, whether or not consumed was updated.
                    outcome
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    // Any other failure, from the callbacks, the journal or send, is reported as
                    // RETRY.
                    InstallationJournal.Outcome.RETRY
                }
            }
        }

    /** Captures a cleanup ticket for the given session while it is still the current one. */
    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    suspend fun captureLogout(captured: InstallationSession): LogoutTicket? =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                try {
                    // A null readiness returns null before the journal is touched.
                    readiness() ?: return@withContext null
                    // Without a journal there is nothing to clean up, so no ticket is issued.
                    val queue = journal ?: return@withContext null
                    // Unlike isCurrent, this ignores the readiness config, so a config change does
                    // not block cleanup for the same login.
                    queue.captureCleanup(captured.ownerKey) {
                        isSameSession(captured)
                    }?.let { ticket ->
                        LogoutTicket(captured.ownerKey, captured.loginEpoch, ticket)
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    // Any other failure yields no ticket.
                    null
                }
            }
        }

    /** Runs the journal logout for a captured ticket and forgets its consumed confirmation once cleared. */
    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    suspend fun logout(
        ticket: LogoutTicket?,
        stillCapturedEnd: () -> Boolean,
    ): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                // A null ticket clears nothing and reports false.
                val captured = ticket ?: return@withLock false
                val queue = journal ?: return@withLock false
                // consumed is touched only when the journal reports the cleanup as done.
                queue.logout(captured.journal, stillCapturedEnd).also { cleared ->
                    if (cleared == true) {
                        val confirmed = consumed
                        // The revision is not compared, so any consumed confirmation of this owner
                        // and login epoch is forgotten.
                        if (
                            confirmed != null &&
                                confirmed.first == captured.ownerKey &&
                                confirmed.second == captured.loginEpoch
                        ) {
                            consumed = null
                        }
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                false
            }
        }
    }

    // Current means an unchanged readiness config plus the same owner key and login epoch; the
    // revision is not compared, so a revision change alone keeps a pass current.
    private fun isCurrent(config: String, captured: InstallationSession): Boolean {
        if (readiness() != config) return false
        val session = capture() ?: return false
        return session.ownerKey == captured.ownerKey && session.loginEpoch == captured.loginEpoch
    }

    // Same owner key and login epoch as the current session; a null session counts as different.
    private fun isSameSession(captured: InstallationSession): Boolean {
        val session = capture() ?: return false
        return session.ownerKey == captured.ownerKey && session.loginEpoch == captured.loginEpoch
    }

    // Binds the journal's cleanup ticket to the owner and login it was captured for, which logout
    // uses to forget consumed.
    data class LogoutTicket(
        val ownerKey: String,
        val loginEpoch: Long,
        val journal: InstallationJournal.CleanupTicket,
    ) {
        /**
         * Keeps the owner key and epoch out of logs.
         */
        override fun toString(): String = "InstallationLogout077(redacted)"
    }
}
