/*
 * Uploads a chat or status file through a resumable server session, falling back to the legacy
 * call when the feature is off. A record in the uploader's preferences, keyed by a hash of owner,
 * path, content hash and metadata, holds the client key, the session id once created, and finally
 * the result, so a later run resumes or returns at once. Chunks are sent from the offset the
 * server reports, and each acknowledgement must advance exactly. guard runs around remote calls
 * and writes, turning lost ownership into cancellation.
 */
package ru.garsario.garsario.core.runtime

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import ru.garsario.garsario.core.api.RequestSessionEpoch

/**
 * capturedLogin and owner are the login epoch and account this upload belongs to; progress
 * receives the server's offset and the file size, ending with size and size.
 */
internal class ResumableUpload(
    private val uploader: ResumableUploader,
    private val capturedLogin: Long,
    private val purpose: String,
    private val file: File,
    private val owner: String,
    private val name: String,
    private val mime: String,
    private val legacy: suspend () -> JsonObject,
    private val progress: (Long, Long) -> Unit,
) {
    /**
     * The whole upload runs under the uploader's mutex, so an uploader carries one upload at a
     * time.
     */
    suspend operator fun CoroutineScope.invoke(): JsonObject = uploader.mutex.withLock {
        transfer()
    }

    private suspend fun CoroutineScope.transfer(): JsonObject {
        // The same RequestSessionEpoch, built from the captured login, goes to every API call of
        // this upload.
        val requestSession = RequestSessionEpoch(capturedLogin)
        // guard compares the uploader's generation against this value, so a change of generation
        // cancels an upload started before it.
        val epoch = uploader.generation
        guard(epoch)
        require(purpose == "chat" || purpose == "statuses")
        val size = file.length()
        // Empty files are rejected. The limit is 30 MiB (31,457,280 bytes) for statuses and 25 MiB
        // (26,214,400 bytes) for chat.
        require(file.isFile && size > 0L && size <= if (purpose == "statuses") 30L * 1024L * 1024L else 25L * 1024L * 1024L)
        // The whole file is hashed with SHA-256; the hex digest is sent in the create request and
        // is part of the record key.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // Checked once per 64 KiB block, so hashing a large file stops soon after
                // cancellation or a change of owner.
                guard(epoch)
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val sha = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        // Changing the owner, path, content, purpose, name or mime gives a different key, and so a
        // fresh record.
        val key = hash(("$owner|${file.absolutePath}|$sha|$purpose|$name|$mime").toByteArray())
        // An absent or unparsable stored value leaves record null; a stored record that already
        // holds a result is returned through finished with no network call.
        var record = uploader.prefs.getString(key, null)?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
        // A record written under another owner is treated as absent.
        if (record?.get("owner")?.jsonPrimitive?.content != owner) record = null
        (record?.get("result") as? JsonObject)?.let { return finished(size, record, key, epoch, it) }
        // The feature check and the queue limit run only when there is no usable record, so a
        // resumed upload skips both.
        if (record == null) {
            val enabled = try {
                // Any failure of the feature request other than cancellation counts as disabled
                // and sends the upload down the legacy path.
                featureEnabled(uploader.api.features("windows", 281, requestSession), "resumable_upload_v1")
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                false
            }
            guard(epoch)
            if (!enabled) {
                // The legacy path returns before the diagnostics try block, so it writes no record
                // and records no sample.
                return legacy().also { guard(epoch) }
            }
            // Only completed records are evicted, so in-flight intents survive. If 100 entries
            // remain after that, the upload is refused.
            if (uploader.prefs.all.size >= 100) {
                val victims = uploader.prefs.all.entries
                    .filter { (_, value) -> (value as? String)?.let { runCatching { Json.parseToJsonElement(it).jsonObject["result"] is JsonObject }.getOrDefault(false) } == true }
                    .associate { it.key to it.value }
                // Each removal is committed synchronously; a failed commit throws
                // IllegalStateException from check.
                victims.keys.forEach { check(uploader.prefs.edit().remove(it).commit()) }
                if (uploader.prefs.all.size >= 100) throw IOException("Upload queue full")
            }
        }
        val started = System.nanoTime()
        // Start time and diagnostics epoch are taken once per run, and the finally block reports
        // both together with the owner.
        val diagnosticEpoch = uploader.diagnostics.currentEpoch()
        var outcome = "ok"
        try {
            // replacements spans every pass of the outer loop, so only the first 404 or 410
            // replaces the session.
            var replacements = 0
            while (true) {
                try {
                    guard(epoch)
                    // A record without a client key gets a fresh random one, persisted before the
                    // session is created, so a run interrupted before the id is saved sends create
                    // again with the same key.
                    val clientKey = record?.get("clientKey")?.jsonPrimitive?.content
                        ?: UUID.randomUUID().toString().also { record = persist(key, epoch, size, sha, it) }
                    // A stored session id resumes through status instead of creating a new
                    // session.
                    var status = record?.get("id")?.jsonPrimitive?.content?.let { stored -> uploader.api.status(stored, requestSession) }
                        ?: uploader.api.create(
                            buildJsonObject {
                                put("clientKey", clientKey)
                                put("name", name)
                                put("mime", mime)
                                put("size", size)
                                put("sha256", sha)
                                put("purpose", purpose)
                            },
                            session = requestSession,
                        ).also {
                            guard(epoch)
                            // The id is saved right after creation, so later runs resume that
                            // session.
                            record = persist(key, epoch, size, sha, clientKey, it["id"]?.jsonPrimitive?.content ?: throw IOException("Missing session"))
                        }
                    guard(epoch)
                    // The session id from this first status anchors the inner loop; every later
                    // status or acknowledgement must repeat it.
                    val id = status["id"]?.jsonPrimitive?.content ?: throw IOException("Missing session")
                    var recoveries = 0
                    while (true) {
                        guard(epoch)
                        (status["result"] as? JsonObject)?.let { return finished(size, record, key, epoch, it) }
                        // A missing offset becomes -1, which fails validation below.
                        val offset = status["offset"]?.jsonPrimitive?.longOrNull ?: -1L
                        // A missing chunkSize becomes 0; validOffset judges it together with the
                        // offset before any bytes are read.
                        val chunkSize = status["chunkSize"]?.jsonPrimitive?.intOrNull ?: 0
                        if (status["id"]?.jsonPrimitive?.content != id || !validOffset(offset, size, chunkSize)) throw IOException("Invalid session response")
                        progress(offset, size)
                        // When the server holds every byte, complete finalizes the session and
                        // finished validates and stores its result.
                        if (offset == size) {
                            return finished(size, record, key, epoch, uploader.api.complete(id, requestSession))
                        }
                        // The chunk is the smaller of chunkSize and what remains. For example,
                        // size 10,000,000, chunkSize 4,194,304 and offset 8,388,608 give 1,611,392
                        // bytes.
                        val chunk = ByteArray(minOf(chunkSize.toLong(), size - offset).toInt())
                        // The file is reopened and read at the server's offset for each chunk;
                        // readFully throws EOFException if fewer bytes remain, which leaves both
                        // loops and is counted as network.
                        RandomAccessFile(file, "r").use {
                            it.seek(offset)
                            it.readFully(chunk)
                        }
                        try {
                            // Each chunk goes as a multipart field named file, with a fixed file
                            // name and an octet-stream type.
                            val part = MultipartBody.Part.createFormData("file", "chunk.bin", chunk.toRequestBody("application/octet-stream".toMediaType()))
                            val ack = uploader.api.chunk(id, offset, part, requestSession)
                            guard(epoch)
                            val next = ack["offset"]?.jsonPrimitive?.longOrNull ?: -1L
                            // The acknowledgement must advance exactly by the bytes just sent.
                            if (next != offset + chunk.size || !validOffset(next, size, chunkSize)) throw IOException("Invalid acknowledgement")
                            // The acknowledgement becomes the new status, so the next iteration
                            // validates it and may find a result or the end offset.
                            status = ack
                            // Resetting here makes the limit of 3 apply to consecutive failures on
                            // one chunk.
                            recoveries = 0
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // I/O failures and 409 conflicts are retried a few times from the server's current session state
                            if (error !is IOException && (error !is HttpException || error.code() != 409)) throw error
                            // The fourth consecutive failure is rethrown.
                            if (++recoveries > 3) throw error
                            guard(epoch)
                            // The server's current status replaces the local one, so the retry
                            // resends from whatever offset the server reports.
                            status = uploader.api.status(id, requestSession)
                        }
                    }
                } catch (error: HttpException) {
                    // A missing or expired session is replaced once under a fresh client key
                    if (error.code() in setOf(404, 410) && replacements++ == 0) {
                        // persist writes a new record with the new key and no id, so the next pass
                        // creates a session instead of resuming.
                        record = persist(key, epoch, size, sha, UUID.randomUUID().toString())
                        continue
                    }
                    // A second 404 or 410, or any other HTTP code, is rethrown to the outer
                    // handlers.
                    throw error
                }
            }
        } catch (error: CancellationException) {
            // This must be caught before Exception, since CancellationException is also an
            // Exception and would otherwise be counted as "network".
            outcome = "cancelled"
            throw error
        } catch (error: HttpException) {
            // Any HTTP code below 500 is counted as "4xx".
            outcome = if (error.code() >= 500) "5xx" else "4xx"
            throw error
        } catch (error: Exception) {
            outcome = "network"
            throw error
        } finally {
            // A sample is recorded for every outcome, cancellation included, with the duration in
            // milliseconds.
            uploader.diagnostics.add(DiagnosticSample("upload", (System.nanoTime() - started) / 1_000_000L, outcome), owner, diagnosticEpoch)
        }
    }

    /**
     * Throws when the coroutine is cancelled or the upload is no longer owned: the generation,
     * login epoch or account changed, or owner, login and path were added to the cancel set.
     */
    private fun CoroutineScope.guard(epoch: Long) {
        coroutineContext.ensureActive()
        // Throwing CancellationException makes a lost ownership look like cancellation to callers
        // and to the diagnostics.
        if (
            uploader.generation != epoch ||
            uploader.loginEpoch() != capturedLogin ||
            uploader.account() != owner ||
            uploader.cancelled.contains("$owner|$capturedLogin|${file.absolutePath}")
        ) throw CancellationException("Upload no longer owned")
    }

    /**
     * Validates a server result, merges it into the record, reports full progress and returns it;
     * a later run with the same key returns this stored result at once.
     */
    private fun CoroutineScope.finished(
        size: Long,
        record: JsonObject?,
        key: String,
        epoch: Long,
        result: JsonObject,
    ): JsonObject {
        guard(epoch)
        val url = result["url"]?.jsonPrimitive?.contentOrNull
        // The result must carry a non-blank url and a size equal to the local file size.
        if (url.isNullOrBlank() || result["size"]?.jsonPrimitive?.longOrNull != size) {
            throw IOException("Invalid upload result")
        }
        // The result is merged into the existing intent fields. With no record, it is stored
        // alone.
        val completed = JsonObject((record ?: JsonObject(emptyMap())) + ("result" to result))
        // A false commit becomes an IOException, so a result that could not be stored is not
        // returned.
        if (!uploader.prefs.edit().putString(key, completed.toString()).commit()) throw IOException("Completed upload not saved")
        progress(size, size)
        guard(epoch)
        return result
    }

    /**
     * Overwrites the whole record under key with a fresh intent, so any earlier id or result is
     * dropped; the returned object becomes the caller's record.
     */
    private fun CoroutineScope.persist(
        key: String,
        epoch: Long,
        size: Long,
        sha: String,
        clientKey: String,
        id: String? = null,
    ): JsonObject {
        guard(epoch)
        val value = buildJsonObject {
            put("owner", owner)
            put("path", file.absolutePath)
            put("name", name)
            put("mime", mime)
            put("size", size)
            put("sha256", sha)
            put("purpose", purpose)
            put("clientKey", clientKey)
            put("at", System.currentTimeMillis())
            // The id is omitted until a server session exists.
            id?.let { put("id", it) }
        }
        if (!uploader.prefs.edit().putString(key, value.toString()).commit()) throw IOException("Upload intent not saved")
        return value
    }
}
