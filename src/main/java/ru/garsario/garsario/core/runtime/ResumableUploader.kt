/*
 * Runs uploads through ResumableUpload and falls back to a caller-supplied legacy upload on any
 * failure other than cancellation. Session records are JSON strings in a key-value store with
 * fields such as owner, path and id. accountChanged, cancel and the wipe hooks edit that store
 * under one mutex. Cancellation marks live in memory, keyed by owner, login epoch and absolute
 * path. Guarded steps compare the current account and login epoch with the values captured at the
 * start, so work from an earlier sign-in stops.
 */
package ru.garsario.garsario.core.runtime

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.KeyValuePrefs
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.SessionCleanup
import ru.garsario.garsario.feature.auth.data.SessionHooks

/**
 * Chunk size of 256 KiB; validOffset rejects any other chunk size.
 */
private const val CHUNK = 256 * 1024

/**
 * Lowercase hex SHA-256, 64 characters; each byte becomes two digits, so 0x0a gives "0a".
 */
fun hash(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * With size 600000, offsets 262144, 524288 and 600000 pass, but 300000 fails, being neither a
 * chunk boundary nor the end.
 */
fun validOffset(offset: Long, size: Long, chunk: Int): Boolean =
    chunk == CHUNK && offset in 0..size && (offset == size || offset % chunk == 0L)

/**
 * True only when schema is the JSON number 1 and flags[key] is the JSON boolean true; quoted "1"
 * or "true" fail the isString checks, and missing fields give false.
 */
fun featureEnabled(raw: JsonObject, key: String): Boolean =
    (raw["schema"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull == 1 &&
        ((raw["flags"] as? JsonObject)?.get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true

/**
 * Persists resumable upload sessions per account and login epoch, and falls back
 * to the legacy upload when the resumable path fails.
 */
@Singleton
class ResumableUploader(
    internal val api: RuntimeApi,
    internal val account: () -> String?,
    internal val prefs: KeyValuePrefs,
    internal val diagnostics: DiagnosticBuffer,
    internal val loginEpoch: () -> Long = { 0 },
) : SessionHooks {
    // The account is looked up through the Provider on each call, and the login epoch is read from
    // TokenStorage each time.
    @Inject constructor(
        api: RuntimeApi,
        auth: Provider<AuthRepository>,
        diagnostics: DiagnosticBuffer,
        tokens: TokenStorage,
    ) : this(
        api = api,
        account = { auth.get().state.value.user?.id },
        prefs = AppDirs.prefs("runtime_upload_sessions071"),
        diagnostics = diagnostics,
        loginEpoch = { tokens.sessionEpoch },
    )
    // Serializes store edits in accountChanged, cancel and both wipe hooks.
    internal val mutex = Mutex()
    // Concurrent set of "owner|loginEpoch|absolutePath" marks; upload checks it before falling
    // back, and only the wipe hooks empty it.
    internal val cancelled = ConcurrentHashMap.newKeySet<String>()
    @Volatile internal var generation = 0L

    // Once the lock is held, and only if owner is still signed in, this deletes every record whose
    // JSON owner differs from owner. That includes non-string or unparsable values, whose owner
    // reads as null.
    suspend fun accountChanged(owner: String?) {
        generation++
        if (owner == null) return
        mutex.withLock {
            if (account() != owner) return@withLock
            prefs.all.forEach { (key, value) ->
                val stored = (value as? String)
                    ?.let {
                        runCatching {
                            Json.parseToJsonElement(it).jsonObject["owner"]?.jsonPrimitive?.content
                        }.getOrNull()
                    }
                // A failed commit makes check throw, ending the sweep with later keys untouched.
                if (stored != owner) check(prefs.edit().remove(key).commit())
            }
        }
    }

    // Diagnostics are cleared before the lock is taken; then every stored record and every mark is
    // removed for all accounts.
    override suspend fun wipeUserData() {
        generation++
        diagnostics.clear()
        mutex.withLock {
            check(prefs.edit().clear().commit())
            cancelled.clear()
        }
    }

    override suspend fun wipeUserData(cleanup: SessionCleanup) {
        // If mutate returns false, the store and the marks are left untouched.
        if (!cleanup.mutate { generation++; diagnostics.clear() }) return
        mutex.withLock {
            cleanup.mutate { check(prefs.edit().clear().commit()); cancelled.clear() }
        }
    }

    // publish lets the caller wrap each in-memory or store mutation; every wrapped step rechecks
    // the session and throws CancellationException if it changed.
    suspend fun cancel(
        file: File,
        expectedSession: RequestSessionEpoch? = null,
        expectedOwner: String? = null,
        publish: (() -> Unit) -> Unit = { it() },
    ) {
        val path = file.absolutePath
        // An explicit owner wins over the current account; with neither, cancel does nothing.
        val owner = expectedOwner ?: account() ?: return
        // An expectedSession pins the login epoch the caller saw; without it, the present epoch is
        // captured.
        val capturedLogin = expectedSession?.value ?: loginEpoch()
        if (!isCurrentSession(owner, capturedLogin)) throw CancellationException("Upload cancellation session changed")
        publish {
            if (!isCurrentSession(owner, capturedLogin)) throw CancellationException("Upload cancellation session changed")
            cancelled += "$owner|$capturedLogin|$path"
        }
        mutex.withLock {
            // If the session changes between publishing the mark and getting the lock, the sweep
            // is skipped but the mark stays.
            if (!isCurrentSession(owner, capturedLogin)) return@withLock
            prefs.all.forEach { (key, value) ->
                val item = (value as? String)?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() } ?: return@forEach
                if (item["owner"]?.jsonPrimitive?.content != owner) return@forEach
                if (item["path"]?.jsonPrimitive?.content != path) return@forEach
                val id = item["id"]?.jsonPrimitive?.content
                // Records without an id skip the server call but are still removed below.
                if (id != null && account() == owner) {
                    // Server-side cancellation is best effort; only coroutine cancellation propagates.
                    try {
                        api.cancel(id, RequestSessionEpoch(capturedLogin))
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                    }
                }
                // Rechecked after the network call, which can suspend; returning here also leaves
                // the later records in place.
                if (!isCurrentSession(owner, capturedLogin)) return@withLock
                publish {
                    if (!isCurrentSession(owner, capturedLogin)) throw CancellationException("Upload cancellation session changed")
                    check(prefs.edit().remove(key).commit())
                }
            }
        }
    }

    suspend fun upload(
        file: File, name: String, mime: String, purpose: String = "chat", progress: (Long, Long) -> Unit = { _, _ -> }, legacy: suspend () -> JsonObject,
    ): JsonObject {
        // Without a signed-in account, upload throws CancellationException before any work starts.
        val owner = account() ?: throw CancellationException("No account")
        val capturedLogin = loginEpoch()
        return withContext(Dispatchers.IO) {
            try {
                // ResumableUpload receives this uploader, the captured epoch and the legacy
                // lambda; the result of invoke is returned directly.
                with(ResumableUpload(this@ResumableUploader, capturedLogin, purpose, file, owner, name, mime, legacy, progress)) { invoke() }
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                // A mark for this owner, epoch and path blocks the fallback: check throws
                // IllegalStateException, and legacy is not called.
                check("$owner|$capturedLogin|${file.absolutePath}" !in cancelled) { "Upload cancelled by user" }
                legacy()
            }
        }
    }

    /**
     * Finishes the signed-in account's interrupted sessions, so a later upload of the same file
     * gets the stored result at once. A session that fails again stays for the next try.
     */
    suspend fun resumePending() {
        val owner = account() ?: return
        // Only records of the current account that have a server id and no stored result are
        // retried; unparsable values are skipped.
        val pending = prefs.all.values.mapNotNull { value ->
            (value as? String)?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
        }.filter { it["owner"]?.jsonPrimitive?.content == owner && it["id"] != null && it["result"] == null }
        for (item in pending) {
            // A record is skipped if path, name, mime or purpose is missing, or if the file is no
            // longer a regular file.
            val file = File(item["path"]?.jsonPrimitive?.content ?: continue)
            val name = item["name"]?.jsonPrimitive?.content ?: continue
            val mime = item["mime"]?.jsonPrimitive?.content ?: continue
            val purpose = item["purpose"]?.jsonPrimitive?.content ?: continue
            if (!file.isFile) continue
            try {
                // The legacy lambda always throws, so a failed resume ends in the catch below and
                // leaves the record for a later call.
                upload(file, name, mime, purpose) { throw IOException("Only a stored session is resumed") }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }

    // Delegates to the SessionHooks default unchanged.
    override suspend fun beforeManualLogout() = super.beforeManualLogout()

    // Both must match, so the same user under a different login epoch fails.
    private fun isCurrentSession(owner: String, capturedLogin: Long) =
        account() == owner && loginEpoch() == capturedLogin

}
