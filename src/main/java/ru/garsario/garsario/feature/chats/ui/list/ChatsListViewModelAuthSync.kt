package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Follows the signed-in user id. On every change it cancels running searches, resets discovery
 * state when the account differs from the last one, and seeds the channel rows from the disk cache
 * before refreshing the directory.
 */
internal suspend fun ChatsListViewModel.syncAuthState() {
    // distinctUntilChanged drops auth emissions with the same user id, so only account changes
    // reach here; collectLatest cancels an unfinished seed or refresh when the id changes again.
    auth.state.map { it.user?.id }
        .distinctUntilChanged()
        .collectLatest { me ->
            searchJob?.cancel()
            directoryJob?.cancel()
            globalSearch.reset()
            // discoveryAccount outlives this collection, so a restart for the same account keeps
            // discovery.
            if (me != discoveryAccount) discovery.value = ChatsListViewModel.Discovery()
            discoveryAccount = me
            // Signed out: nothing is seeded or refreshed.
            if (me == null) return@collectLatest

            val cachedChannels =
                (disk.read("channels_mine") as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
            cachedChannels.forEach { channelHeaders.remember(me, it) }
            val savedListLoaded = disk.read("chats_list_loaded") == JsonPrimitive(true)
            discovery.update { d ->
                // Cached rows that fail to parse are skipped.
                val chats = cachedChannels.mapNotNull { o ->
                    runCatching { channelChatRow(o) }.getOrNull()
                }
                // savedChats is true only when the stored flag is exactly JSON true.
                d.copy(mine = chats, savedChats = savedListLoaded)
            }
            refreshDirectory()
        }
}
