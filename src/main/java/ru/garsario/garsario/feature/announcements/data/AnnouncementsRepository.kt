/*
 * Fetches announcements from the API and mirrors the raw response to disk per family, so saved can
 * return the last fetched list; posting goes straight to the API.
 */
package ru.garsario.garsario.feature.announcements.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.cache.JsonDiskCache

@Singleton
class AnnouncementsRepository @Inject constructor(
    private val api: AnnouncementsApi,
    private val disk: JsonDiskCache,
) {
    suspend fun list(familyId: String?): List<Announcement> {
        val raw = api.list(familyId)
        // Stores raw items, so unparseable ones stay on disk.
        disk.writeObjects(diskKey(familyId), raw)
        return parse(raw)
    }

    suspend fun saved(familyId: String?): List<Announcement>? = disk.readObjects(diskKey(familyId))?.let { parse(it) }

    /**
     * Items that throw while parsing, such as one without id, are dropped silently.
     */
    private fun parse(items: List<JsonObject>) = items.mapNotNull { runCatching { Announcement.fromJson(it) }.getOrNull() }

    /**
     * Null family maps to key announcements_all.
     */
    private fun diskKey(familyId: String?) = "announcements_${familyId ?: "all"}"

    suspend fun create(text: String, familyId: String?): Announcement =
        Announcement.fromJson(
            api.create(
                buildJsonObject {
                    put("text", text)
                    if (familyId != null) put("familyId", familyId)
                },
            ),
        )
}
