package ru.garsario.garsario.feature.voting.data

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.auth.data.AuthRepository

/**
 * Polls share the same API surface for "all family" and "group" contexts — only the
 * `familyId` query/body param changes — so we cache one list **per scope** (the key is the
 * family id, or `""` for the overall feed). `archived` is global.
 */
@Singleton
class PollsRepository(
    private val api: PollsApi,
    socketEvents: Flow<SocketEvent>,
    userIds: Flow<String?>,
    private val scope: CoroutineScope,
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
) {
    private val lists = MutableStateFlow<Map<String, List<Poll>>>(emptyMap())
    private val _archived = MutableStateFlow<List<Poll>?>(null)
    val archived: StateFlow<List<Poll>?> = _archived.asStateFlow()
    /** Bumped on a cache clear so in-flight fetches can't repopulate the old account's data. */
    private val generation = AtomicInteger()

    /** Emits whenever poll data may have changed, so other scopes (the profile) can refetch too. */
    private val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * With one buffer slot and DROP_OLDEST, tryEmit never fails. Bursts collapse into a single
     * pending signal.
     */
    val changes: SharedFlow<Unit> = _changes.asSharedFlow()

    /**
     * drop(1) skips the first user id, so startup doesn't clear; only later distinct ids do.
     */
    init {
        // A reconnect may have missed updates, so signal a change to refetch the visible scopes.
        scope.launch { socketEvents.collect { onSocketEvent(it.name) } }
        // Account switch must drop the previous user's cache and in-flight writes.
        scope.launch { userIds.distinctUntilChanged().drop(1).collect { clear() } }
    }

    @Inject constructor(
        api: PollsApi,
        socket: SocketService,
        auth: AuthRepository,
        @ApplicationScope scope: CoroutineScope,
        disk: JsonDiskCache,
    ) : this(api, socket.events, auth.state.map { it.user?.id }, scope, disk)

    /** Reconnect signals a possible miss — refetch the visible scopes. */
    internal fun onSocketEvent(name: String) {
        // Every other event name is ignored.
        if (name == "socket:connected") _changes.tryEmit(Unit)
    }

    /** null = not loaded once for that scope (drives skeletons). */
    fun observe(familyId: String?): Flow<List<Poll>?> =
        lists.map { it[key(familyId)] }.distinctUntilChanged()

    fun cached(familyId: String?): List<Poll>? = lists.value[key(familyId)]

    suspend fun refresh(familyId: String?): List<Poll> {
        // Captured before the network call. If clear() runs meanwhile, the fresh list is still
        // returned to the caller but is never cached in memory or on disk.
        val gen = generation.get()   // bail if cleared mid-flight (logout/account switch)
        val raw = api.list(familyId)
        val fresh = parsePolls(raw)
        if (gen == generation.get()) {
            lists.update { it + (key(familyId) to fresh) }
            disk.writeObjects(diskKey(familyId), raw)
        }
        return fresh
    }

    /** Fill `null` with the disk snapshot so the feed paints instantly while the network call is in
     *  flight. Never overwrites data a fresher network result (or cache) already set. */
    suspend fun restore(familyId: String?) {
        if (lists.value.containsKey(key(familyId))) return
        val gen = generation.get()
        val saved = disk.readObjects(diskKey(familyId))?.let(::parsePolls) ?: return
        // Re-checked after the suspending disk read. A refresh that stored this scope during the
        // read wins, and the older snapshot is dropped.
        if (gen == generation.get()) lists.update {
            if (it.containsKey(key(familyId))) it else it + (key(familyId) to saved)
        }
    }

    suspend fun refreshArchived(): List<Poll> {
        val gen = generation.get()
        val raw = api.archived()
        val fresh = parsePolls(raw)
        if (gen == generation.get()) {
            _archived.value = fresh
            disk.writeObjects(DISK_ARCHIVED, raw)
        }
        return fresh
    }

    /** Same instant-paint for the archived list (see [restore]). */
    suspend fun restoreArchived() {
        if (_archived.value != null) return
        val gen = generation.get()
        val saved = disk.readObjects(DISK_ARCHIVED)?.let(::parsePolls) ?: return
        // Same double check as in restore: only a still-empty archived list takes the snapshot.
        if (gen == generation.get() && _archived.value == null) _archived.value = saved
    }

    suspend fun details(pollId: String): PollDetails = PollDetails.fromJson(api.details(pollId))

    /**
     * The vote and its follow-up refreshes both run in the app scope, so leaving the screen
     * cancels neither.
     */
    suspend fun vote(pollId: String, optionId: String? = null, customText: String? = null) = inAppScope {
        api.vote(pollId, voteBody(optionId, customText))
        // A vote changes the tally; refresh every scope that shows this poll.
        lists.value.filterValues { list -> list.any { it.id == pollId } }.keys.forEach {
            try {
                // The all-family feed is keyed by "" in memory, so it is mapped back to a null
                // familyId for the API.
                refresh(it.ifEmpty { null })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Best-effort: a failed scope refresh doesn't fail the vote.
            }
        }
    }

    suspend fun create(
        question: String,
        options: List<String>,
        votesPublic: Boolean,
        allowCustom: Boolean,
        closesAt: LocalDateTime?,
        familyId: String?,
    ): Poll = inAppScope {
        // The device's zone at the moment of creation anchors the wall-clock closing time.
        val body = createBody(question, options, votesPublic, allowCustom, closesAt, familyId, ZoneId.systemDefault())
        val created = Poll.fromJson(api.create(body))
        _changes.tryEmit(Unit)   // notify observers so they refetch
        created
    }

    suspend fun archive(pollId: String) = inAppScope {
        api.archive(pollId)
        // Drop the archived poll from every active scope.
        lists.update { lists -> lists.mapValues { (_, list) -> list.filterNot { it.id == pollId } } }
        _changes.tryEmit(Unit)
    }

    suspend fun unarchive(pollId: String) = inAppScope {
        api.unarchive(pollId)
        // A never-loaded archived list (null) stays null.
        _archived.update { it?.filterNot { p -> p.id == pollId } }
        _changes.tryEmit(Unit)
    }

    suspend fun remove(pollId: String) = inAppScope {
        api.remove(pollId)
        lists.update { lists -> lists.mapValues { (_, list) -> list.filterNot { it.id == pollId } } }
        _archived.update { it?.filterNot { p -> p.id == pollId } }
        _changes.tryEmit(Unit)
    }

    internal fun clear() {
        // Bumped before the data is emptied, so any fetch finishing after this sees a changed
        // generation.
        generation.incrementAndGet()
        lists.value = emptyMap()
        _archived.value = null
    }

    // Run a mutation outside [scope] so it can't be cancelled when the calling screen (and its
    // viewModelScope) is torn down mid-flight.
    private suspend fun <T> inAppScope(block: suspend () -> T): T =
        scope.async { block() }.await()

    companion object {
        /** Stable cache key for a list scope (the all-family feed is keyed by ""). */
        internal fun key(familyId: String?): String = familyId ?: ""

        private const val DISK_ARCHIVED = "polls_archived"
        // The disk key differs from the memory key for the overall feed: null gives "polls_all",
        // while "f1" gives "polls_f1".
        private fun diskKey(familyId: String?): String = "polls_${familyId ?: "all"}"
        // An entry that fails to parse is skipped, so one bad poll doesn't empty the whole list.
        private fun parsePolls(list: List<JsonObject>): List<Poll> =
            list.mapNotNull { runCatching { Poll.fromJson(it) }.getOrNull() }

        /** Vote request body: a predefined [optionId], or custom text. */
        internal fun voteBody(optionId: String?, customText: String?): JsonObject = buildJsonObject {
            // Both nulls give an empty object; both set sends both fields.
            optionId?.let { put("optionId", it) }
            customText?.let { put("customText", it) }
        }

        /** Create-poll body. [closesAt] is wall-clock + [zone] → server ISO string. */
        internal fun createBody(
            question: String,
            options: List<String>,
            votesPublic: Boolean,
            allowCustom: Boolean,
            closesAt: LocalDateTime?,
            familyId: String?,
            zone: ZoneId,
        ): JsonObject = buildJsonObject {
            put("question", question)
            put("options", JsonArray(options.map { JsonPrimitive(it) }))
            put("votesPublic", votesPublic)
            put("allowCustom", allowCustom)
            // No closesAt field is sent when the poll has no closing time.
            closesAt?.let { put("closesAt", HumanDate.toServerIso(it, zone)) }
            familyId?.let { put("familyId", it) }
        }
    }
}
