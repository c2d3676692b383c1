/*
 * Creates a group or private chat from the start-time state snapshot, then emits an Open event
 * with the chat's route. On failure it clears the creating flag and emits an error message
 * instead. Both outcomes apply only while the token session epoch still equals the one captured at
 * start.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonPrimitive

import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors

internal class NewChatCreateTask(
    private val state: NewChatUiState,     // снимок на момент старта
    private val viewModel: NewChatViewModel,
    private val title: String,
    private val ids: List<String>,
    private val epoch: Long,
) {
    suspend fun execute() {
        try {
            val chat = if (state.officialGroup) {
                viewModel.chats.createGroup(title, ids)
            } else {
                viewModel.chats.createPrivate(title, ids)
            }
            // A missing or non-primitive id throws here and ends up in the generic catch as a
            // message.
            val chatId = (chat["id"] as? JsonPrimitive)?.content
                ?: error("сервер не вернул id чата")
            // Результат устаревшей сессии не применяем
            if (viewModel.tokens.sessionEpoch == epoch) {
                val route = ChatRoute(
                    chatId = chatId,
                    title = title,
                    type = if (state.officialGroup) "group" else "private",
                )
                viewModel._events.trySend(NewChatEvent.Open(route))
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation still stops the coroutine instead of showing up as an
            // error message.
            throw e
        } catch (e: Exception) {
            if (viewModel.tokens.sessionEpoch == epoch) {
                viewModel._state.update { it.copy(creating = false) }
                viewModel._events.trySend(NewChatEvent.Message(ApiErrors.message(e)))
            }
        }
    }
}
