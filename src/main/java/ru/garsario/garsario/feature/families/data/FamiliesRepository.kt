package ru.garsario.garsario.feature.families.data

import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.cache.JsonDiskCache.CapturedOwner
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.SessionCleanup
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Singleton
class FamiliesRepository @Inject constructor(
    private val api: FamiliesApi,
    socket: SocketService,
    @ApplicationScope private val scope: CoroutineScope,
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
    private val tokens: TokenStorage? = null,
) : SessionHooks {
    private val _mine = MutableStateFlow<List<Membership>?>(null)
    val mine: StateFlow<List<Membership>?> = _mine.asStateFlow()

    /**
     * True only after `/families/mine` has been fetched live; a list
     * restored from the disk snapshot does not count. Reset by
     * [wipeUserData].
     */
    @Volatile var mineFresh: Boolean = false
        private set
    /**
     * No replay, so subscribers only see events emitted after they start collecting.
     */
    private val _changes = MutableSharedFlow<SocketEvent>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val changes: SharedFlow<SocketEvent> = _changes.asSharedFlow()

    init {
        // One collector for the whole application scope; it is never cancelled by this class.
        scope.launch { socket.events.collect { onSocketEvent(it) } }
    }

    /**
     * Handles an inbound family event. With a token storage present the
     * event is accepted only if it carries the current session epoch and
     * a token is held. Accepted events are re-emitted on [changes] and,
     * where relevant, refresh [mine]. Returns whether the event was
     * accepted.
     */
    internal suspend fun onSocketEvent(event: SocketEvent): Boolean {
        try {
            if (!isFamilyEvent(event.name)) return false
            // Locks the token storage when present, otherwise this repository, so the epoch check,
            // the token check and the owner capture run in one synchronized block.
            val captured = synchronized(tokens ?: this) {
                if (tokens != null) {
                    val origin = event.originEpoch
                    // With a token storage, an event without an origin epoch is rejected, as is
                    // one from another epoch or one arriving while no token is held.
                    if (origin != null && origin == tokens.sessionEpoch && tokens.accessToken() != null) {
                        disk.captureOwner(tokens)
                    } else {
                        null
                    }
                } else {
                    disk.captureOwner(tokens)
                }
            } ?: return false
            // With extra buffer capacity and DROP_OLDEST, tryEmit never suspends and never fails;
            // a slow collector loses the oldest of the 16 buffered events instead.
            captured.mutate { _changes.tryEmit(event) }
            if (refreshesMine(event.name)) refreshMine(captured)
            // The owner may have changed while the refresh ran.
            captured.requireCurrent()
            return true
        } catch (e: CancellationException) {
            // Rethrows only if this coroutine itself was cancelled; any other
            // CancellationException is reported as a rejected event.
            currentCoroutineContext().ensureActive()
            return false
        }
    }

    /**
     * Fetches the caller's families. A failed GET rethrows; on success
     * the disk snapshot is written and [mine] is published.
     */
    suspend fun fetchMine(): List<Membership> =
        fetchMine(disk.captureOwner(tokens))

    private suspend fun fetchMine(captured: CapturedOwner): List<Membership> {
        captured.requireCurrent()
        val raw = try {
            api.mine(captured.request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An owner change during the call takes precedence over the request error.
            captured.requireCurrent()
            throw e
        }
        // Checked again after the network call, so a response that arrives after an owner change
        // is neither persisted nor published.
        captured.requireCurrent()
        val list = parseMemberships(raw)
        // The snapshot is written before publishing, so a failed write leaves [mine] and
        // [mineFresh] unchanged.
        disk.writeObjectsCaptured(DISK_MINE, raw, captured)
        return captured.mutate {
            _mine.value = list
            mineFresh = true
            list
        }
    }

    /** Shows the persisted snapshot unless a list is already loaded. */
    suspend fun restoreMine() = restoreMine(disk.captureOwner(tokens))

    /** The final check covers a list published while the disk read ran. */
    private suspend fun restoreMine(captured: CapturedOwner) {
        if (captured.mutate { _mine.value != null }) return
        val list = disk.readObjectsCaptured(DISK_MINE, captured)
            ?.let(::parseMemberships) ?: return
        captured.mutate { if (_mine.value == null) _mine.value = list }
    }

    /** Restores from disk, then fetches live unless already fresh. */
    suspend fun ensureMine() {
        val captured = disk.captureOwner(tokens)
        restoreMine(captured)
        // Returns when the list is already fresh; the flag is read under the captured owner.
        if (!captured.mutate { !mineFresh }) return
        refreshMine(captured)
    }

    /** Last persisted detail of one family, or null if none could be read. */
    suspend fun savedDetail(id: String): FamilyDetail? =
        disk.readObject(detailKey(id))?.let { runCatching { FamilyDetail.fromJson(it) }.getOrNull() }

    private fun parseMemberships(json: List<JsonObject>): List<Membership> =
        json.mapNotNull { runCatching { Membership.fromJson(it) }.getOrNull() }

    /**
     * Restores the snapshot, then fetches `/families/mine`. When the
     * fetch fails the previous list is returned (null if there was none)
     * instead of an error.
     */
    suspend fun refreshMine(): List<Membership>? =
        refreshMine(disk.captureOwner(tokens))

    private suspend fun refreshMine(captured: CapturedOwner): List<Membership>? {
        return try {
            try {
                restoreMine(captured)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed restore still goes to the network, unless the owner changed.
                captured.requireCurrent()
            }
            fetchMine(captured)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            captured.mutate { _mine.value } // keep the previous list; null only on a fresh cache
        }
    }

    suspend fun create(name: String, description: String?): Family =
        Family.fromJson(api.create(buildJsonObject {
            put("name", name)
            // An empty description is omitted, not sent as an empty string.
            if (!description.isNullOrEmpty()) put("description", description)
        }))

    suspend fun search(q: String): List<Family> =
        api.search(q).mapNotNull { runCatching { Family.fromJson(it) }.getOrNull() }

    /** Raw family document. */
    suspend fun getOne(id: String): JsonObject = api.getOne(id)

    /** Typed detail fetch that also persists the raw document for [savedDetail]. */
    suspend fun getDetail(id: String): FamilyDetail {
        val raw = api.getOne(id)
        // Parsed before writing, so a document that fails to parse is never persisted.
        val detail = FamilyDetail.fromJson(raw)
        disk.write(detailKey(id), raw)
        return detail
    }

    suspend fun join(familyId: String, message: String?) {
        api.join(familyId, buildJsonObject {
            // The key is always present; a missing message is sent as an explicit JSON null.
            if (message != null) put("message", message) else put("message", JsonNull)
        })
    }

    /** Pending join requests of one family. */
    suspend fun pendingJoinRequests(familyId: String): List<JoinRequest> =
        api.requests(familyId).mapNotNull { runCatching { JoinRequest.fromJson(it) }.getOrNull() }

    suspend fun approveMembership(id: String) { api.approveMembership(id) }
    suspend fun rejectMembership(id: String) { api.rejectMembership(id) }

    suspend fun uploadAvatar(familyId: String, file: File) {
        val part = MultipartBody.Part.createFormData(
            "file", file.name,
            file.asRequestBody(imageMediaType(file.name).toMediaType()),
        )
        api.uploadAvatar(familyId, part)
    }

    suspend fun pendingFamilies(): List<JsonObject> = api.pending()
    suspend fun approveFamily(id: String) { api.approveFamily(id) }
    suspend fun rejectFamily(id: String) { api.rejectFamily(id) }

    // Clears the in-memory list and the freshness flag.
    override suspend fun wipeUserData() {
        // Only in-memory state is reset; the disk snapshot under DISK_MINE is left as it is.
        _mine.value = null
        mineFresh = false
    }

    override suspend fun wipeUserData(cleanup: SessionCleanup) {
        cleanup.mutate {
            _mine.value = null
            mineFresh = false
        }
    }

    companion object {
        private const val DISK_MINE = "families_mine"
        /** One cache key per family id. */
        private fun detailKey(id: String) = "family_$id"

        fun isFamilyEvent(name: String): Boolean =
            name.startsWith("membership") || name.startsWith("family:")

        /** Events after which the caller's memberships are re-fetched. */
        fun refreshesMine(name: String): Boolean =
            name.startsWith("membership") ||
                name == "family:updated" ||
                name == "family:decision"

        /** Media type from the file extension; unknown or missing extensions mean jpeg. */
        fun imageMediaType(fileName: String): String = when (
            fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        ) {
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }
    }
}
