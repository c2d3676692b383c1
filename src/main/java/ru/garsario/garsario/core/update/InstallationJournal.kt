/*
 * Keeps one JSON record per journal file, persisted atomically, holding an owner's pending
 * installation report and the timing that decides when it may be sent. enqueue stores a snapshot
 * as the next pending body with a sequence and a notBefore time. foreground claims that body under
 * LOCK, sends it outside the lock and applies the server's result only if the record still matches
 * the claim. captureCleanup and logout delete the record for a captured owner and incarnation, and
 * every change goes through the validating read() and write() under the process-wide LOCK.
 */
package ru.garsario.garsario.core.update

import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Durable installation report queue; the lock is held only for short metadata operations. */
class InstallationJournal(
    stateFile: File,
    private val enabled: () -> Boolean = { false },
    private val now: () -> Long = System::currentTimeMillis,
    private val jitter: () -> Double = Math::random,
) {
    // OFF means disabled, STALE that the session or record no longer matches, QUEUED that a report
    // was stored, NOT_DUE that nothing new was queued or sent, ACCEPTED a matching ack, WAIT a
    // server hold or invalidation, RETRY a failed or unacknowledged send.
    enum class Outcome { OFF, STALE, QUEUED, NOT_DUE, ACCEPTED, WAIT, RETRY }

    private val root = stateFile.parentFile
    private val file = InstallationAtomicFile(stateFile)

    // Captured by captureCleanup; logout deletes the record only while both the owner hash and the
    // random incarnation still match, so a record deleted and recreated since capture is left
    // alone.
    data class CleanupTicket(val ownerHash: String, val incarnation: String) {
        // Keeps the owner hash and incarnation out of logs.
        override fun toString(): String = "InstallationCleanup077(redacted)"
    }

    // Queues the snapshot as the next pending report when its content changed, a heartbeat is due
    // or the spent quota's day has passed, and returns NOT_DUE otherwise.
    suspend fun enqueue(
        ownerKey: () -> String,
        config: String,
        current: () -> Boolean,
        snapshot: () -> InstallationSnapshot,
    ): Outcome = withContext(Dispatchers.IO) {
        if (!enabled()) return@withContext Outcome.OFF
        if (!current()) return@withContext Outcome.STALE
        // Only the SHA-256 hex of the owner key is stored and compared.
        val owner = hash(ownerKey())
        // snapshot() runs once; body() throws on any invalid field, so the build below rejects a
        // bad snapshot before the journal is read.
        val template = snapshot()
        // Builds the body once before taking the lock; the result is not used.
        template.copy(sequence = 1).body()
        if (!enabled() || !current()) return@withContext Outcome.STALE
        synchronized(LOCK) {
            if (!enabled() || !current()) return@synchronized Outcome.STALE
            // A negative clock reading is treated as zero.
            val time = now().coerceAtLeast(0)
            // A journal that fails validation throws here and is neither reset nor overwritten.
            val stored = read()
            // A different owner gets a fresh state with a new incarnation, and the earlier owner's
            // record is replaced on write.
            val base = stored?.takeIf { it.owner == owner } ?: State(owner, config = config)
            // A changed config lifts a suspension.
            val withConfig = if (
                base.mode == "suspend" &&
                base.config != config
            ) {
                base.copy(mode = "ready", suspendedAt = null, config = config)
            } else {
                base
            }
            // The sequence is dropped before hashing, so only a change in report content counts as
            // material.
            val body = template.copy(sequence = 1).body().toMutableMap()
            body.remove("reportSequence")
            val fingerprint = hash(JsonObject(body).toString())
            // For example versionName 1.2 and versionCode 12 give 1.2|12; both null give
            // null|null.
            val version = "${template.versionName}|${template.versionCode}"
            // First report or new app version: sent with no debounce or window wait.
            val sessional = withConfig.sequence == 0L || withConfig.version != version
            val material = withConfig.fingerprint != fingerprint
            // A heartbeat is due when nothing is pending and 15 minutes have passed since the last
            // attempt, or no attempt was ever made.
            val heartbeat = withConfig.pending == null &&
                elapsed(time, withConfig.lastAttempt, WINDOW)
            // The quota resets once all four attempts are spent and a day has passed since the
            // window opened.
            val quotaReset = withConfig.attempts >= 4 &&
                elapsed(time, withConfig.windowStart, DAY)
            if (!material && !heartbeat && !quotaReset) {
                if (withConfig != stored) write(withConfig)
                return@synchronized Outcome.NOT_DUE
            }
            // An invalidated record accepts no new report and returns WAIT without writing.
            if (withConfig.mode == "invalidated") return@synchronized Outcome.WAIT
            check(withConfig.sequence < MAX_SEQUENCE) {
                "installation_sequence_exhausted"
            }
            val sequence = withConfig.sequence + 1
            // Example: a material change at time 1,000,000 with the last attempt at 500,000 gives
            // max(1,030,000, 1,400,000) = 1,400,000.
            val notBefore = if (sessional) {
                time
            } else {
                // Otherwise a material change waits 30 s, and never less than 15 minutes after the
                // last attempt.
                maxOf(
                    if (material) add(time, DEBOUNCE) else time,
                    withConfig.lastAttempt?.let { add(it, WINDOW) } ?: time,
                )
            }
            // A new report starts a fresh quota with attempts at zero and the window at now. If a
            // report was already pending, its notBefore stays as a floor, so replacing it cannot
            // skip its backoff.
            val updated = withConfig.copy(
                sequence = sequence,
                fingerprint = fingerprint,
                version = version,
                pending = template.copy(sequence = sequence).body().toString(),
                notBefore = maxOf(
                    notBefore,
                    if (withConfig.pending == null) 0 else withConfig.notBefore,
                ),
                attempts = 0,
                windowStart = time,
                config = config,
            )
            // Rechecked just before writing, since enabled or current may have changed while the
            // body was built.
            if (!enabled() || !current()) return@synchronized Outcome.STALE
            write(updated)
            Outcome.QUEUED
        }
    }

    // Claims the pending report under LOCK and persists the attempt, calls send outside the lock,
    // then applies the response under LOCK only if owns still holds. authConfirmed lifts
    // auth_wait, and launch lets a day-old suspension lift.
    suspend fun foreground(
        ownerKey: () -> String, config: String, current: () -> Boolean,
        launch: Boolean = false, authConfirmed: Boolean = false,
        send: suspend (InstallationSnapshot, () -> Boolean) -> InstallationResponse,
    ): Outcome = withContext(Dispatchers.IO) {
        if (!enabled()) return@withContext Outcome.OFF
        if (!current()) return@withContext Outcome.STALE
        val owner = hash(ownerKey())
        val ticket = synchronized(LOCK) {
            if (!enabled() || !current()) return@synchronized null
            // With no record, or a record for another owner, nothing is written and NOT_DUE is
            // returned.
            val found = read()?.takeIf { it.owner == owner } ?: return@synchronized null
            var value = found
            val time = now().coerceAtLeast(0)
            if (value.mode == "auth_wait" && authConfirmed) value = value.copy(mode = "ready")
            // A suspension also lifts on launch once a day has passed since it began.
            if (value.mode == "suspend" && (
                    value.config != config ||
                        (launch && value.suspendedAt?.let { elapsed(time, it, DAY) } == true)
                    )
            ) {
                value = value.copy(mode = "ready", suspendedAt = null, config = config)
            }
            // Writes even when not sending, so a lifted suspension or confirmed auth is persisted.
            if (
                value.mode != "ready" ||
                value.pending == null ||
                time < value.notBefore ||
                file.baseFile.absolutePath in inFlight
            ) {
                write(value)
                return@synchronized null
            }
            // At most four attempts per day-long window.
            if (value.attempts >= 4 && !elapsed(time, value.windowStart, DAY)) {
                return@synchronized null
            }
            // Once a day has passed since the window opened, the counter restarts at zero with the
            // window at now.
            if (elapsed(time, value.windowStart, DAY)) {
                value = value.copy(attempts = 0, windowStart = time)
            }
            // The attempt is recorded before sending, with notBefore set to its backoff, so a
            // repeat call after a crash is not due; for example a first attempt at time t sets
            // notBefore between t+900000 and t+990000.
            value = value.copy(
                lastAttempt = time,
                notBefore = add(time, backoff(value.attempts + 1)),
                attempts = value.attempts + 1,
            )
            if (!enabled() || !current()) return@synchronized null
            write(value)
            // Keyed by file path in a process-wide set, so two journal instances on the same file
            // never send at once.
            inFlight += file.baseFile.absolutePath
            value
        } ?: return@withContext Outcome.NOT_DUE
        try {
            if (!owns(current, ticket)) return@withContext Outcome.STALE
            val response = try {
                // send gets owns as a callback so it can stop if ownership is lost mid-send.
                // Cancellation is rethrown; any other exception becomes a RETRY response.
                send(decode(checkNotNull(ticket.pending))) { owns(current, ticket) }
            } catch (failure: CancellationException) { throw failure }
            catch (failure: Exception) { InstallationResponse(InstallationResult.RETRY) }
            synchronized(LOCK) {
            if (!owns(current, ticket)) return@synchronized Outcome.STALE
            var value = checkNotNull(read())
            val time = now().coerceAtLeast(0)
            val outcome = when (response.result) {
                // An ack counts only for this ticket's sequence and when freshUntil is exactly one
                // day after reportedAt. Otherwise the report stays pending as a retry.
                InstallationResult.ACCEPTED -> response.ack?.takeIf {
                    it.sequence == ticket.sequence &&
                        it.freshUntil == it.reportedAt.plusSeconds(86400)
                }?.let {
                    // The next report is held until 15 minutes after the attempt that was
                    // acknowledged.
                    value = value.copy(
                        pending = null,
                        notBefore = add(checkNotNull(ticket.lastAttempt), WINDOW),
                        mode = "ready",
                        ackSequence = it.sequence,
                        reportedAt = it.reportedAt.toString(),
                        freshUntil = it.freshUntil.toString(),
                    )
                    Outcome.ACCEPTED
                } ?: Outcome.RETRY
                InstallationResult.AUTH_WAIT -> {
                    // Sending stops until foreground is called with authConfirmed.
                    value = value.copy(mode = "auth_wait")
                    Outcome.WAIT
                }
                InstallationResult.SUSPEND -> {
                    // suspendedAt lets a launch lift the suspension a day later.
                    value = value.copy(mode = "suspend", suspendedAt = time)
                    Outcome.WAIT
                }
                InstallationResult.INVALIDATE -> {
                    // The pending report is dropped, and later enqueue calls return WAIT.
                    value = value.copy(mode = "invalidated", pending = null)
                    Outcome.WAIT
                }
                InstallationResult.RETRY -> {
                    response.retryAfterSeconds?.let {
                        // Guards seconds-to-millis overflow. A value above Long.MAX_VALUE / 1000
                        // (about 9.2e15) would wrap negative.
                        val delay = if (it > Long.MAX_VALUE / 1000) {
                            Long.MAX_VALUE
                        } else {
                            // Negative values count as zero; for example 120 seconds becomes
                            // 120000 ms.
                            it.coerceAtLeast(0) * 1000
                        }
                        value = value.copy(notBefore = maxOf(value.notBefore, add(time, delay)))
                    }
                    Outcome.RETRY
                }
                InstallationResult.DISABLED,
                InstallationResult.STALE -> Outcome.STALE
            }
            // Once four attempts are used, the next try waits until a day after the window opened.
            if (value.attempts >= 4 && value.pending != null) {
                // For example, a window opened at 0 with four attempts spent keeps notBefore at
                // 86,400,000 or later.
                value = value.copy(
                    notBefore = maxOf(value.notBefore, add(value.windowStart, DAY)),
                )
            }
            if (!enabled() || !current()) return@synchronized Outcome.STALE
            write(value)
            outcome
            }
        } finally {
            // Always released, including on early return or exception, so a failed send cannot
            // block later sends.
            synchronized(LOCK) { inFlight -= file.baseFile.absolutePath }
        }
    }

    // Returns a ticket for the stored record when it belongs to ownerKey, or null when disabled,
    // not current, absent or owned by another owner; nothing is written.
    suspend fun captureCleanup(
        ownerKey: String,
        current: () -> Boolean,
    ): CleanupTicket? = withContext(Dispatchers.IO) {
        if (!enabled()) return@withContext null
        synchronized(LOCK) {
            if (!enabled() || !current()) return@synchronized null
            val value = read()?.takeIf { it.owner == hash(ownerKey) } ?: return@synchronized null
            CleanupTicket(value.owner, value.incarnation)
        }
    }

    /** Deletes local metadata if the captured owner and incarnation still match. */
    suspend fun logout(
        ticket: CleanupTicket,
        stillCapturedEnd: () -> Boolean,
    ): Boolean = withContext(Dispatchers.IO) {
        synchronized(LOCK) {
            if (!enabled() || !stillCapturedEnd()) return@synchronized false
            val value = read() ?: return@synchronized false
            if (value.owner != ticket.ownerHash || value.incarnation != ticket.incarnation) {
                return@synchronized false
            }
            file.delete()
            true
        }
    }

    // Attempt 1 waits 15 min, attempt 2 waits 30 min, later attempts wait 60 min, plus up to 10%
    // jitter. For example, attempt 1 waits between 900000 and 990000 ms.
    private fun backoff(attempt: Int): Long {
        val base = when (attempt) { 1 -> WINDOW; 2 -> 2 * WINDOW; else -> 4 * WINDOW }
        // jitter is clamped to 0..1, so the added delay is 0 to 10% of the base; for example
        // attempt 3 waits 3,600,000 to 3,960,000 ms.
        return base + (base * jitter().coerceIn(0.0, 1.0) * 0.1).toLong()
    }

    // Returns null when no file exists. Any parse failure or out-of-range field throws and leaves
    // the file as it is.
    private fun read(): State? {
        if (!file.baseFile.exists()) return null
        val data = file.openRead().use {
            // Reads and writes are both capped at 16 KiB.
            check(it.channel.size() <= 16 * 1024) { "installation_journal_invalid" }
            it.readBytes()
        }
        val value = Json.decodeFromString(State.serializer(), data.toString(Charsets.UTF_8))
        // Sequences stay below 2^53, so every value is an integer a JSON number parsed as a double
        // still represents exactly.
        check(value.sequence in 0 until (1L shl 53))
        check(value.attempts in 0..4)
        // Owner must be the 64 lowercase hex characters that hash produces.
        check(Regex("[a-f0-9]{64}").matches(value.owner))
        check(value.mode in setOf("ready", "auth_wait", "suspend", "invalidated"))
        // A queued body must carry the same sequence as the state, or the journal counts as
        // invalid.
        value.pending?.let { check(decode(it).sequence == value.sequence) }
        return value
    }

    // Commits the whole record through InstallationAtomicFile, creating the parent directory if
    // needed; an oversized record throws before any write starts.
    private fun write(value: State) {
        check(root.isDirectory || root.mkdirs())
        val bytes = Json.encodeToString(State.serializer(), value).toByteArray(Charsets.UTF_8)
        check(bytes.size <= 16 * 1024)
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
            // The committed bytes are read back and must equal what was written, or the write
            // fails.
            check(file.openRead().use { it.readBytes().contentEquals(bytes) }) {
                "installation_journal_commit_failed"
            }
        } catch (error: Exception) {
            // Any failure, including the read-back mismatch, discards the pending write and
            // rethrows.
            file.failWrite(output)
            throw error
        }
    }

    // Rebuilds a snapshot from a stored body; a missing key makes getValue throw, and the final
    // comparison rejects anything body() would not produce.
    private fun decode(raw: String): InstallationSnapshot {
        val body = Json.parseToJsonElement(raw).jsonObject
        val permissions = body.getValue("permissions").jsonObject
        val snapshot = InstallationSnapshot(
            installationId = checkNotNull(body.value("installationId")),
            sequence = body.getValue("reportSequence").jsonPrimitive.long,
            versionName = body.value("versionName"),
            versionCode = body.getValue("versionCode").jsonPrimitive.intOrNull,
            channel = checkNotNull(body.value("channel")),
            osVersion = body.value("osVersion"),
            permissions = InstallationPermissions(
                permissions.permission("notifications"),
                permissions.permission("camera"),
                permissions.permission("microphone"),
            ),
        )
        // The rebuilt snapshot must serialize back to exactly the stored JSON, so any extra,
        // missing or altered field fails the read.
        check(snapshot.body() == body) { "installation_journal_invalid" }
        return snapshot
    }

    // owner is the owner-key hash and incarnation a random id made once per new record. Times are
    // epoch milliseconds from now(), and attempts counts sends in the window starting at
    // windowStart.
    @Serializable
    private data class State(
        val owner: String,
        val incarnation: String = UUID.randomUUID().toString(),
        val sequence: Long = 0,
        val fingerprint: String? = null,
        val version: String? = null,
        val pending: String? = null,
        val lastAttempt: Long? = null,
        val notBefore: Long = 0,
        val attempts: Int = 0,
        val windowStart: Long = 0,
        val mode: String = "ready",
        val suspendedAt: Long? = null,
        val config: String,
        val ackSequence: Long? = null,
        val reportedAt: String? = null,
        val freshUntil: String? = null,
    )

    private fun JsonObject.value(key: String): String? =
        getValue(key).jsonPrimitive.contentOrNull

    private fun JsonObject.permission(key: String): String =
        getValue(key).jsonPrimitive.content

    // Owner, incarnation, sequence and pending body must all still match. Any enqueue, logout or
    // owner change since the ticket was taken makes the send's result be dropped.
    private fun owns(current: () -> Boolean, ticket: State): Boolean {
        if (!enabled() || !current()) return false
        return synchronized(LOCK) {
            read()?.let {
                it.owner == ticket.owner &&
                    it.incarnation == ticket.incarnation &&
                    it.sequence == ticket.sequence &&
                    it.pending == ticket.pending
            } == true
        }
    }

    private companion object {
        /**
         * One lock for every journal instance in the process, whatever file it uses.
         */
        val LOCK = Any()
        /**
         * Absolute paths of journal files with a send under way, guarded by LOCK.
         */
        val inFlight = linkedSetOf<String>()
        /**
         * 15 minutes, 30 seconds and one day, in milliseconds.
         */
        const val WINDOW = 900_000L
        const val DEBOUNCE = 30_000L
        const val DAY = 86_400_000L
        /**
         * 2^53 - 1, the largest sequence that read() and body() accept.
         */
        const val MAX_SEQUENCE = (1L shl 53) - 1

        /**
         * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters.
         */
        fun hash(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
                .joinToString("") { "%02x".format(it) }

        /**
         * Saturates at Long.MAX_VALUE instead of wrapping.
         */
        fun add(first: Long, second: Long): Long =
            if (first > Long.MAX_VALUE - second) Long.MAX_VALUE else first + second

        /**
         * A missing previous time counts as elapsed. A clock that went backwards counts as not
         * elapsed.
         */
        fun elapsed(now: Long, previous: Long?, interval: Long): Boolean =
            previous == null || now >= previous && now - previous >= interval
    }
}
