/*
 * Keeps YouTube card metadata and preview images for one owner session at a time, in memory and in
 * storage. activate reads the stored envelope, keeps the owner's valid records with their decoded
 * previews, and publishes a new State. snapshot reads that state without the lock. request shares
 * one fetch per video id through the flights map. fetchAndSave merges the result, trims the set,
 * writes it and publishes it. All changes to state, flights and generation happen under mutex, and
 * each step rechecks session and isCurrent so a superseded session never publishes.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class YouTubeCardCache(private val source: YouTubeMetadataSource, private val storage: YouTubeCardStorage, scope: CoroutineScope,
    internal val clock: YouTubeClock = YouTubeClock { System.currentTimeMillis() }, private val io: CoroutineDispatcher = Dispatchers.IO,
    private val ttlMs: Long = 7*86_400_000L, private val backoffMs: Long = 300_000L, private val timeoutMs: Long = 8_000L,
    private val previewSource: YouTubePreviewSource = OfficialYouTubePreview(),
) {
    init {
        // Construction fails with IllegalArgumentException unless ttl is at most 30 days, backoff
        // at most one day and the fetch timeout at most 10 s.
        require(ttlMs in 1..MAX_TTL_MS)
        require(backoffMs in 1..DAY_MS)
        require(timeoutMs in 1..10_000L)
    }
    // The SupervisorJob is a child of the caller's job. Cancelling the caller's scope stops
    // fetches, but one failed fetch does not cancel the others.
    private val work = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]) + io)
    private data class State(val session: YouTubeCardSession?, val records: Map<String, Record>, val previews: Map<String, ByteArray> = emptyMap())
    // generation grows on every activation, clear and deactivate, so a new session differs from
    // earlier ones even when owner and epoch repeat.
    private val mutex = Mutex(); private var generation = 0L; private val flights = mutableMapOf<String, Deferred<YouTubeCardSnapshot?>>()
    // Volatile so that snapshot, which takes no lock, sees the latest published state.
    @Volatile private var state = State(null, emptyMap())
    // With unknown keys rejected, a stored file carrying extra fields fails to decode, and
    // activate then starts empty.
    internal val json = Json { ignoreUnknownKeys = false }

    suspend fun activate(owner: String, epoch: Long, isCurrent: () -> Boolean = { true }): YouTubeCardSession = mutex.withLock {
        require(owner.isNotBlank() && owner.length <= 256 &&
            owner.none(Char::isISOControl) && epoch >= 0)
        if (!isCurrent()) throw CancellationException("Stale YouTube card activation")
        // Reactivating the same owner and epoch returns the existing session without rereading
        // storage.
        state.session?.takeIf { it.owner == owner && it.epoch == epoch }?.let { if (isCurrent()) return@withLock it else throw CancellationException("Stale YouTube card activation") }
        generation += 1; val next = YouTubeCardSession(owner, epoch, generation)
        // A read error becomes null and is treated like an empty store. isCurrent is checked after
        // every suspension.
        val loaded = withContext(io) { runCatching { storage.read(MAX_BYTES) }.getOrNull() }
        if (!isCurrent()) throw CancellationException("Stale YouTube card disk read")
        // Only records stored for this owner and still valid are taken over from disk.
        val result = withContext(io) {
            val now = clock.nowMs()
            val envelope = loaded?.let { runCatching { json.decodeFromString(Envelope.serializer(), it.toString(Charsets.UTF_8)) }.getOrNull() }
            // A hash mismatch means the file belongs to another owner, so all of its records are
            // dropped.
            val records = envelope?.takeIf { it.ownerHash == ownerHash(owner) }?.records.orEmpty()
                .filter { valid(it, now) }.associateBy { it.id }
            records to records.values.mapNotNull { record -> decodePreview(record)?.let { record.id to it } }.toMap()
        }
        if (!isCurrent()) throw CancellationException("Stale YouTube card activation publish")
        // Fetches of the previous session are cancelled before the new state becomes visible.
        flights.values.forEach { it.cancel() }
        flights.clear(); state = State(next, result.first, result.second)
        next
    }

    @Serializable internal data class Record(val id: String, val title: String? = null, val preview: String? = null,
        val storedAt: Long, val expiresAt: Long, val negative: Boolean = false,
        val previewData: String? = null, val previewRetryAt: Long? = null)
    @Serializable internal data class Envelope(val version: Int = 1, val ownerHash: String, val records: List<Record>)

    // With no record, only the video is returned. A negative record yields retryAtMs = expiresAt.
    // A positive record yields title, preview URL and fresh = true. The session is checked again
    // at the end because state may be swapped mid-read.
    fun snapshot(session: YouTubeCardSession, video: YouTubeVideo, isCurrent: () -> Boolean = { true }): YouTubeCardSnapshot? {
        if (!isCurrent()) return null
        val current = state.takeIf { it.session == session } ?: return null
        val record = current.records[video.id]?.takeIf { valid(it, clock.nowMs()) }
        val cached = if (record == null) YouTubeCardSnapshot(video) else if (record.negative) YouTubeCardSnapshot(video, retryAtMs = record.expiresAt) else {
            // The bytes are copied so callers cannot alter the cached array.
            val bytes = current.previews[video.id]?.copyOf()
            YouTubeCardSnapshot(video, record.title, record.preview, true, previewBytes = bytes,
                previewMime = if (current.previews.containsKey(video.id)) "image/jpeg" else null,
                previewRetryAtMs = record.previewRetryAt?.takeIf { clock.nowMs() < it })
        }
        return if (state.session == session && isCurrent()) cached else null
    }

    suspend fun request(session: YouTubeCardSession, video: YouTubeVideo, isCurrent: () -> Boolean = { true }): YouTubeCardSnapshot? {
        val deferred = mutex.withLock {
            if (!isCurrent()) return null
            val cached = snapshot(session, video) ?: return null
            // A fetch is skipped while a negative backoff runs, or when a fresh record already has
            // preview bytes or a pending preview retry time.
            if (cached.retryAtMs != null || (cached.fresh && (cached.previewBytes != null || cached.previewRetryAtMs != null)))
                return if (isCurrent()) cached else null
            // Once eight ids are in flight, a new id gets its cached snapshot without fetching.
            if (!flights.containsKey(video.id) && flights.size >= MAX_FLIGHTS)
                return if (isCurrent()) cached else null
            // Later callers for the same id await this deferred, which runs with the first
            // caller's isCurrent. It starts lazily, only after the lock is released.
            flights[video.id] ?: work.async(start = CoroutineStart.LAZY) { fetchAndSave(session, video, isCurrent) }.also { flights[video.id] = it }
        }
        deferred.start()
        val result = deferred.await()
        return if (state.session == session && isCurrent()) result else null
    }

    private suspend fun fetchAndSave(session: YouTubeCardSession, video: YouTubeVideo, isCurrent: () -> Boolean): YouTubeCardSnapshot? = try {
        if (state.session != session || !isCurrent()) return null
        val cached = snapshot(session, video)
        val metadata = try {
            // A fresh record reuses its title and URL, so only the preview is fetched. A timeout
            // or any non-cancellation error gives null metadata, which becomes a negative record.
            if (cached?.fresh == true) YouTubeMetadata(cached.title!!, cached.previewUrl)
            else withTimeoutOrNull(timeoutMs) { source.fetch(video) }?.takeIf { it.validFor(video) }
        } catch (error: CancellationException) { throw error } catch (_: Exception) { null }
        if (state.session != session || !isCurrent()) return null
        val preview = metadata?.let { try { withTimeoutOrNull(timeoutMs) { previewSource.fetch(video) }?.let { candidate -> withContext(io) { candidate.takeIf { it.valid() } } } } catch (error: CancellationException) { throw error } catch (_: Exception) { null } }
        mutex.withLock {
            if (state.session != session || !isCurrent()) return null
            val now = clock.nowMs()
            // Example: now = 1000 with the default backoff gives a negative record expiring at
            // 301000.
            val ttl = if (metadata == null) backoffMs else ttlMs
            // This guard keeps now + ttl from overflowing Long.
            if (now < 0 || now > Long.MAX_VALUE - ttl) return null
            // A still-valid positive record keeps its storedAt and expiresAt, so refetching a
            // preview never extends the TTL.
            val previous = state.records[video.id]?.takeIf { valid(it, now) && !it.negative }
            // The preview URL is stored only when metadata arrived.
            val record = Record(video.id, metadata?.title,
                metadata?.let { "https://i.ytimg.com/vi/${video.id}/hqdefault.jpg" }, previous?.storedAt ?: now,
                previous?.expiresAt ?: (now + ttl), metadata == null,
                preview?.let { Base64.getEncoder().encodeToString(it.bytes) },
                if (metadata != null && preview == null) minOf(now + backoffMs, previous?.expiresAt ?: (now + ttlMs)) else null)
            // Records are ordered newest storedAt first with ties broken by id, and at most 128
            // are kept.
            val kept = (state.records.values.filter { valid(it, now) && it.id != video.id } + record)
                .sortedWith(compareByDescending<Record> { it.storedAt }.thenBy { it.id }).take(MAX_RECORDS).toMutableList()
            // The oldest records are dropped until the JSON fits in 256 KiB. This can drop the new
            // record itself, and then the returned snapshot lacks it.
            var bytes = encode(session, kept); while (bytes.size > MAX_BYTES && kept.isNotEmpty()) { kept.removeAt(kept.lastIndex); bytes = encode(session, kept) }
            if (!isCurrent()) return null
            // A failed write still publishes in memory; only a refused write stops here.
            val persisted = withContext(io) { runCatching { storage.writeIfCurrent(bytes) { state.session == session && isCurrent() } } }
            if (!isCurrent() || state.session != session || persisted.getOrNull() == false) return null
            // Previews are decoded again from the trimmed list so memory matches exactly what was
            // written.
            val previews = withContext(io) { kept.mapNotNull { record -> decodePreview(record)?.let { record.id to it } }.toMap() }
            if (!isCurrent() || state.session != session) return null
            state = State(session, kept.associateBy { it.id }, previews)
            snapshot(session, video)
        }
    } finally { withContext(NonCancellable) { mutex.withLock { if (state.session == session) flights.remove(video.id) } } }

    // This acts only for the matching session, then wipes storage as well as memory.
    suspend fun clear(session: YouTubeCardSession) = mutex.withLock {
        if (state.session == session) {
            flights.values.forEach(Deferred<YouTubeCardSnapshot?>::cancel); flights.clear()
            state = State(null, emptyMap()); generation += 1
            withContext(io) { storage.clear() } }
    }
    suspend fun deactivate(): Long = mutex.withLock {
        // Returns the generation in effect before the increment.
        flights.values.forEach(Deferred<YouTubeCardSnapshot?>::cancel); flights.clear(); state = State(null, emptyMap()); generation.also { generation += 1 } }
    // After close, the work scope is cancelled, so later requests cannot run fetches.
    suspend fun close() { deactivate(); work.cancel() }

    private fun encode(session: YouTubeCardSession, records: List<Record>) = json.encodeToString(
        Envelope(ownerHash = ownerHash(session.owner), records = records)).toByteArray(Charsets.UTF_8)
    // A negative record must span at most backoffMs and carry no title, URL or preview. A positive
    // record may span at most 30 days and must hold a title that passes validFor. Any preview
    // retry time must fall within the record's lifetime.
    internal fun valid(record: Record, now: Long): Boolean = record.id.let(YouTubeLink::validId) && record.storedAt >= 0 &&
        now >= record.storedAt && now < record.expiresAt && record.expiresAt > record.storedAt &&
        (record.previewData == null || record.previewData.length <= 174_764) &&
        (record.previewRetryAt == null || record.previewRetryAt in record.storedAt..record.expiresAt) && if (record.negative)
        record.expiresAt - record.storedAt <= backoffMs && record.title == null && record.preview == null && record.previewData == null else
        record.expiresAt - record.storedAt <= 30 * 86_400_000L && YouTubeMetadata(record.title ?: return false, record.preview)
            .validFor(YouTubeVideo(record.id))
    // Bad Base64 or bytes that fail YouTubePreview.valid give null.
    internal fun decodePreview(record: Record): ByteArray? {
        val bytes = record.previewData?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() } ?: return null
        return bytes.takeIf { YouTubePreview(it).valid() }
    }
    // The owner is stored only as a 64-character lowercase hex SHA-256 of its UTF-8 bytes.
    internal fun ownerHash(owner: String) = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray()).joinToString("") { "%02x".format(it) }
    companion object {
        /**
         * MAX_TTL_MS equals 30 days.
         */
        const val DAY_MS = 86_400_000L; const val MAX_TTL_MS = 2_592_000_000L
        const val MAX_RECORDS = 128; const val MAX_BYTES = 256 * 1024; const val MAX_FLIGHTS = 8
    }
}
