package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.profile.ui.UserCardViewModel

/**
 * Открыть личный чат с участником плитки: получить id чата через
 * [UserCardViewModel.directChatId] и перейти в него; при ошибке сообщить во VM.
 */
internal class TileChatOpener(
    private val cards: UserCardViewModel,
    private val tile: CallTile,
    private val vm: CallScreenViewModel,
) {
    suspend fun openDirectChat() {
        // tile.id is both the lookup key and the peer id in ChatRoute. On failure nothing
        // navigates; only a message reaches the view model.
        cards.directChatId(tile.id).fold(
            onSuccess = { chatId -> vm.openChat(ChatRoute(chatId, tile.name, tile.id, type = "direct", avatarUrl = tile.avatarUrl)) },
            onFailure = { vm.chatFailed("Не удалось открыть переписку: ${ApiErrors.message(it)}") },
        )
    }
}
