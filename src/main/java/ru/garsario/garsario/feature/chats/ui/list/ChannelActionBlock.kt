/*
 * Sends one pin, mute or leave request for a channel, then applies the result to the view model's
 * discovery list and the "channels_mine" disk cache. Local changes happen only if the user who
 * started the action is still signed in. If the request fails, the original row is put back and an
 * error message is sent. In every case the in-flight marker is cleared and the directory is
 * refreshed.
 */
package ru.garsario.garsario.feature.chats.ui.list

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.chats.data.ChatSummary

/** Sends a pin/mute/leave channel action, patches the cached channel list and restores the row on failure. */
private class ChannelActionBlock(
    private val action: ChannelAction,
    private val viewModel: ChatsListViewModel,
    private val id: String,
    private val me: String,
    private val row: ChatSummary,
    private val changed: ChatSummary,
) {
    suspend operator fun invoke() {
        try {
            val body = buildJsonObject {
                when (action) {
                    ChannelAction.Pin,
                    ChannelAction.Unpin,
                    -> put("pinned", JsonPrimitive(changed.pinned))
                    ChannelAction.Mute,
                    ChannelAction.Unmute,
                    -> put("muted", JsonPrimitive(changed.muted))
                    else -> { /* leave */ }
                }
            }
            when (action) {
                ChannelAction.Pin,
                ChannelAction.Unpin,
                -> viewModel.channelApi.pin(id, body)
                ChannelAction.Mute,
                ChannelAction.Unmute,
                -> viewModel.channelApi.mute(id, body)
                ChannelAction.Leave -> viewModel.channelApi.unsubscribe(id)
            }
            // If the account changed during the request, local state is left alone, but the
            // finally block still runs.
            if (viewModel.auth.state.value.user?.id != me) return
            if (action == ChannelAction.Leave) {
                viewModel.discovery.update { disc ->
                    disc.copy(mine = disc.mine.filterNot { it.id == row.id })
                }
            }
            // A missing or non-array cache counts as empty, and entries that are not objects are
            // dropped.
            val cached = ((viewModel.disk.read("channels_mine") as? JsonArray) ?: JsonArray(emptyList()))
                .mapNotNull { it as? JsonObject }
            val patched = cached.mapNotNull { obj ->
                if ((obj["id"] as? JsonPrimitive)?.content != id) return@mapNotNull obj
                if (action == ChannelAction.Leave) return@mapNotNull null
                // The map addition overrides existing keys, so {"id":"7","pinned":false} after Pin
                // becomes pinned true.
                JsonObject(obj + mapOf(
                    "pinned" to JsonPrimitive(changed.pinned),
                    "muted" to JsonPrimitive(changed.muted),
                ))
            }
            viewModel.disk.write("channels_mine", JsonArray(patched))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (viewModel.auth.state.value.user?.id == me) {
                viewModel.discovery.update { disc ->
                    disc.copy(mine = disc.mine.map { if (it.id == row.id) row else it })
                }
                viewModel._messages.trySend(ApiErrors.message(e))
            }
        } finally {
            // Runs after success, an early return, a failure or cancellation.
            viewModel.channelActionsInFlight.remove(row.id)
            if (viewModel.auth.state.value.user?.id != null) {
                viewModel.refreshDirectory()
            }
        }
    }
}
