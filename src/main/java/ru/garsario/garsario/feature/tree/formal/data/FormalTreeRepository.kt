package ru.garsario.garsario.feature.tree.formal.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService

/**
 * Formal-tree data access plus realtime change hooks.
 *
 * Socket events whose name starts with `tree` (see [SocketEvent]) are re-emitted
 * here as [changes] for observers to reload. The socket connection itself is
 * owned by [SocketService]; this class only collects its events.
 */
@Singleton
class FormalTreeRepository @Inject constructor(
    private val api: FormalTreeApi,
    socket: SocketService,
    @ApplicationScope scope: CoroutineScope,
    // Defaults to a disabled cache.
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
) {
    /** One signal per socket event whose name starts with `tree`. */
    private val _changes = MutableSharedFlow<SocketEvent>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val changes: SharedFlow<SocketEvent> = _changes.asSharedFlow()

    /**
     * Runs for the life of the application scope. Events emitted while nothing observes [changes]
     * are not kept for later subscribers.
     */
    init {
        scope.launch {
            // tryEmit never suspends, so slow observers cannot stall socket collection; once 16
            // events are buffered, the oldest is dropped.
            socket.events.collect { e ->
                if (isTreeEvent(e.name)) _changes.tryEmit(e)
            }
        }
    }

    suspend fun getTree(familyId: String): FamilyTree {
        val raw = api.tree(familyId)
        // Parsing happens before the cache write, so a payload that fails to parse throws and
        // leaves the previous cached copy in place.
        val tree = FamilyTree.fromJson(raw)
        // Remember the last payload so the graph still renders when offline.
        disk.write(treeKey(familyId), raw)
        return tree
    }

    /** Last-cached tree, or null if nothing was cached or it can't be parsed. For offline display. */
    suspend fun savedTree(familyId: String): FamilyTree? =
        disk.readObject(treeKey(familyId))?.let { runCatching { FamilyTree.fromJson(it) }.getOrNull() }

    /**
     * One cache entry per family, e.g. family "42" is stored under "tree_42".
     */
    private fun treeKey(familyId: String) = "tree_$familyId"

    suspend fun suggestMatches(familyId: String, nameParts: JsonObject): List<JsonObject> =
        api.suggest(familyId, nameParts)

    /** Submits a tree change of the given [kind] with its [payload]. */
    suspend fun submitChange(familyId: String, kind: String, payload: JsonObject) {
        // Request body shape is {"kind": kind, "payload": payload}.
        api.submit(familyId, buildJsonObject {
            put("kind", kind)
            put("payload", payload)
        })
    }

    /** My proposals and their moderation status. */
    suspend fun myRequests(familyId: String? = null): List<TreeChangeRequest> =
        api.mine(familyId).mapNotNull { runCatching { TreeChangeRequest.fromJson(it) }.getOrNull() }

    /** Moderation queue. */
    suspend fun pending(familyId: String): List<TreeChangeRequest> =
        api.pending(familyId).mapNotNull { runCatching { TreeChangeRequest.fromJson(it) }.getOrNull() }

    suspend fun approve(requestId: String, note: String? = null) {
        api.approve(requestId, noteBody(note))
    }

    suspend fun reject(requestId: String, note: String? = null) {
        api.reject(requestId, noteBody(note))
    }

    private fun noteBody(note: String?): JsonObject = buildJsonObject {
        // The "note" key is always sent; a missing note becomes JSON null rather than being
        // omitted.
        if (note != null) put("note", note) else put("note", JsonNull)
    }

    companion object {
        /**
         * Case-sensitive prefix match, so "treeUpdated" counts and "TreeUpdated" does not.
         */
        fun isTreeEvent(name: String) = name.startsWith("tree")

        /** True if the socket event concerns [familyId] (or carries no family scope). */
        fun concernsFamily(e: SocketEvent, familyId: String): Boolean =
            (e.data as? JsonObject)?.get("familyId")?.let { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content } == null ||
                e.data["familyId"]?.let { p -> p is JsonPrimitive && p.content == familyId } == true
    }
}
