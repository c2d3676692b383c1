package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.serialization.json.JsonObject

/** Function reference to [GlobalSearchApi.search]. */
private class GlobalSearchReference(
    private val api: GlobalSearchApi,
) {
    /**
     * Passes all three arguments through unchanged and returns the response as is.
     */
    suspend operator fun invoke(q: String, type: String?, before: String?): JsonObject =
        api.search(q, type, before)
}
