package ru.garsario.garsario.feature.reads.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.cache.JsonDiskCache

/**
 * Section unread counters (kept on disk, so the badges show at once) and the server-side read
 * marks of the chat list's batch "mark read".
 */
@Singleton
class ReadsRepository @Inject constructor(
    private val api: ReadsApi,
    private val disk: JsonDiskCache,
) {
    private val _unread = MutableStateFlow(SectionUnread.fromJson(disk.peek(KEY) as? JsonObject))
    val unread: StateFlow<SectionUnread> = _unread.asStateFlow()

    /** Reloads the counters; a failure reaches the caller and keeps the last ones. */
    suspend fun refresh() {
        val json = api.unread()
        disk.write(KEY, json)
        _unread.value = SectionUnread.fromJson(json)
    }

    /** The section was opened: its counter drops to zero here and on the server. */
    suspend fun markSeen(section: String) {
        api.markSeen(section)
        _unread.value = SectionUnread(_unread.value.counts - section)
        disk.write(KEY, JsonObject(_unread.value.counts.mapValues { JsonPrimitive(it.value) }))
    }

    suspend fun markAllRead(chatIds: List<String>) {
        api.markChatsRead(buildJsonObject { put("chatIds", JsonArray(chatIds.map(::JsonPrimitive))) })
    }

    /** Reads the chat only if [seq], the newest message the list showed, is still its newest. */
    suspend fun markAllReadIfVisibleSeqCurrent(chatId: String, seq: Long) {
        api.markChatReadAt(chatId, buildJsonObject { put("seq", seq) })
    }

    private companion object {
        const val KEY = "reads_unread"
    }
}
