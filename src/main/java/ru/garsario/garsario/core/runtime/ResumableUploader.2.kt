package ru.garsario.garsario.core.runtime

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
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
 * Persists resumable upload sessions per account and login epoch, and falls back
 * to the legacy upload when the resumable path fails.
 */
@Singleton
class ResumableUploader(
    private val api: RuntimeApi,
    private val account: () -> String?,
    private val prefs: KeyValuePrefs,
    private val diagnostics: DiagnosticBuffer,
    private val loginEpoch: () -> Long = { 0 },
) : SessionHooks {
    // Account and login epoch are read lazily on each call, so every check sees the current
    // signed-in user and token epoch.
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
    private val mutex = Mutex()
    // Holds "owner|loginEpoch|absolutePath" keys, the same format as key() in upload.
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var generation = 0L

    // Keeps only sessions owned by owner; entries that are not strings or whose JSON cannot be
    // parsed have no owner and are removed as well.
    suspend fun accountChanged(owner: String?) {
        generation++
        if (owner == null) return
        mutex.withLock {
            // If the account moved on while waiting for the lock, leave the stored sessions
            // untouched.
            if (account() != owner) return@withLock
            prefs.all.forEach { (key, value) ->
                val stored = (value as? String)
                    ?.let {
                        runCatching {
                            Json.parseToJsonElement(it).jsonObject["owner"]?.jsonPrimitive?.content
                        }.getOrNull()
                    }
                if (stored != owner) check(prefs.edit().remove(key).commit())
            }
        }
    }

    override suspend fun wipeUserData() {
        generation++
        diagnostics.clear()
        mutex.withLock {
            check(prefs.edit().clear().commit())
            cancelled.clear()
        }
    }

    override suspend fun wipeUserData(cleanup: SessionCleanup) {
        // When cleanup refuses the mutation, the stored sessions and cancel marks are kept.
        if (!cleanup.mutate { generation++; diagnostics.clear() }) return
        mutex.withLock {
            cleanup.mutate { check(prefs.edit().clear().commit()); cancelled.clear() }
        }
    }

    suspend fun cancel(
        file: File,
        expectedSession: RequestSessionEpoch? = null,
        expectedOwner: String? = null,
        publish: (() -> Unit) -> Unit = { it() },
    ) {
        val path = file.absolutePath
        // With no owner given and nobody signed in, there is nothing to cancel.
        val owner = expectedOwner ?: account() ?: return
        // An explicit session takes precedence over the current login epoch.
        val capturedLogin = expectedSession?.value ?: loginEpoch()
        if (!isCurrentSession(owner, capturedLogin)) throw CancellationException("Upload cancellation session changed")
        // The mark is published before any network or prefs work so that the checks in an
        // in-flight upload see it. It is checked again inside publish because publish may run the
        // block later.
        publish {
            if (!isCurrentSession(owner, capturedLogin)) throw CancellationException("Upload cancellation session changed")
            cancelled += "$owner|$capturedLogin|$path"
        }
        mutex.withLock {
            if (!isCurrentSession(owner, capturedLogin)) return@withLock
            prefs.all.forEach { (key, value) ->
                val item = (value as? String)?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() } ?: return@forEach
                if (item["owner"]?.jsonPrimitive?.content != owner) return@forEach
                if (item["path"]?.jsonPrimitive?.content != path) return@forEach
                val id = item["id"]?.jsonPrimitive?.content
                // The server is only asked to cancel while the same account is still signed in;
                // the local entry is removed either way.
                if (id != null && account() == owner) {
                    // Server-side cancellation is best effort; only coroutine cancellation propagates.
                    try {
                        api.cancel(id, RequestSessionEpoch(capturedLogin))
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                    }
                }
                // The epoch may change during the network call; stop the whole sweep rather than
                // remove entries for a newer session.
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
        val owner = account() ?: throw CancellationException("No account")
        val capturedLogin = loginEpoch()
        return withContext(Dispatchers.IO) {
        fun key(path: String) = "$owner|$capturedLogin|$path"
        // Maps absolute path to pref key for this owner's sessions from any login epoch. For
        // duplicate paths the last key wins, and an unreadable path maps to "".
        val pendingKeys = prefs.all.keys.filter {
            val value = prefs.all[it] as? String
            val item = value?.let {
                try {
                    ru.garsario.garsario.core.platform.DurableJson.default
                        .parseToJsonElement(it).jsonObject
                } catch (_: kotlinx.serialization.SerializationException) {
                    null
                }
            }
            item?.get("owner")?.jsonPrimitive?.content == owner
        }.associateBy {
            (prefs.all[it] as? String)?.let {
                runCatching {
                    ru.garsario.garsario.core.platform.DurableJson.default
                        .parseToJsonElement(it).jsonObject["path"]?.jsonPrimitive?.content
                }.getOrNull()
            }.orEmpty()
        }
        check(file.absolutePath !in cancelled) { "Upload cancelled by user" }
        val pending = pendingKeys[file.absolutePath]?.let(prefs::getString)?.let {
            try {
                ru.garsario.garsario.core.platform.DurableJson.default
                    .decodeFromString<JsonObject>(it)
            } catch (_: kotlinx.serialization.SerializationException) {
                null
            }
        }?.takeIf {
            // A stored session is reused only for the same purpose and with a stored checksum;
            // otherwise a new one is started.
            it["purpose"]?.jsonPrimitive?.content == purpose && it["checksum"] != null
        }
        // NUL separators keep path, mime and size from running into one another.
        val stableName = pending?.get("name")?.jsonPrimitive?.content ?: system("${file.absolutePath}\u0000$mime\u0000${file.length()}")
        val digest = pending?.get("checksum")?.jsonPrimitive?.content ?: sha256Base64Url(file)
        try {
            val id = (pending?.get("id")?.jsonPrimitive?.content ?: api.startUpload(stableName, mime, file.length(), purpose).also { created ->
                check(creationKey(file.absolutePath) !in cancelled) { "Upload cancelled by user" }
                file.checkIsFile()
                // The size the server accepted must still match the file on disk. A failed check
                // throws inside try and so falls back to legacy.
                check(file.length() == created.sizeBytes) { "Local file changed; retry from a stable attachment" }
                check(created.maxSizeBytes == null || file.length() <= created.maxSizeBytes) { "Attachment exceeds the server upload limit" }
                // The session is stored before any bytes are sent, so a retry can resume with the
                // same id.
                check(prefs.edit().putString(key(file.absolutePath), ru.garsario.garsario.core.platform.DurableJson.default.encodeToString(
                    JsonObject(mapOf("id" to JsonPrimitive(created.id), "owner" to JsonPrimitive(owner), "path" to JsonPrimitive(file.absolutePath), "name" to JsonPrimitive(stableName), "mime" to JsonPrimitive(mime), "checksum" to JsonPrimitive(digest), "purpose" to JsonPrimitive(purpose))),
                )).commit()) { "Could not persist resumable upload session" }
                check(key(file.absolutePath) !in cancelled) { "Upload cancelled by user" }
            }.id)
                val resumed = api.uploadPart(RequestSessionEpoch(capturedLogin), id, 0, file, digest, progress)
                check(key(file.absolutePath) !in cancelled) { "Upload cancelled by user" }
                check(resumed.codec != "completed") { "Server does not yet support completing resumable sessions" }
                // Only a single raw part covering the whole file is handled; anything else falls
                // back to legacy.
                check(resumed.codec == "raw" && resumed.partSizeBytes >= file.length() && resumed.partCount == 1) { "Unsupported resumable upload response" }
                val completed = api.completeUpload(RequestSessionEpoch(capturedLogin), id, digest)
                check(key(file.absolutePath) !in cancelled) { "Upload cancelled by user" }
                JsonObject(mapOf("media" to JsonArray(listOf(completed)), "resumableSessionId" to JsonPrimitive(id)))
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                // A user cancellation fails the call instead of retrying through legacy.
                check(key(file.absolutePath) !in cancelled) { "Upload cancelled by user" }
                val details = DiagnosticRedactor.exception(e)
                diagnostics.capture(details.message, DiagnosticEventType.JavaScriptError, pending = true, details.stackFrames.take(8))
                legacy()
            }
        }
    }

    override suspend fun beforeManualLogout() = super.beforeManualLogout()

    // A session is current only while both the account and the login epoch are unchanged.
    private fun isCurrentSession(owner: String, capturedLogin: Long) =
        account() == owner && loginEpoch() == capturedLogin

}
