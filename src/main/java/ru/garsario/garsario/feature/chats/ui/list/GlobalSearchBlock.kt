package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.feature.chats.data.ChatsApi

/** Runs a global search through [ChatsApi.search], leaving the other parameters at their defaults. */
internal class GlobalSearchBlock(private val searchApi: ChatsApi) {
    /**
     * Only q and before are passed, so other search parameters keep their defaults.
     */
    suspend operator fun invoke(q: String, before: String?): JsonObject =
        searchApi.search(q = q, before = before)
}
