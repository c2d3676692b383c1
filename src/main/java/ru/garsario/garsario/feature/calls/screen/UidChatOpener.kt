/*
 * Asks UserCardViewModel.directChatId for the chat id of the given uid and passes the result to
 * CallScreenViewModel: a ChatRoute through openChat on success, or an error text through
 * chatFailed on failure.
 */
package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.profile.ui.UserCardViewModel

/**
 * Вариант [TileChatOpener] по uid участника; имя и аватар берутся из плитки.
 */
internal class UidChatOpener(
    private val cards: UserCardViewModel,
    private val uid: String,
    private val vm: CallScreenViewModel,
    private val tile: CallTile,
) {
    suspend fun openDirectChat() {
        // fold runs exactly one branch, so each call ends in either openChat or chatFailed, never
        // both.
        cards.directChatId(uid).fold(
            onSuccess = { chatId -> vm.openChat(ChatRoute(chatId, tile.name, uid, type = "direct", avatarUrl = tile.avatarUrl)) },
            onFailure = { vm.chatFailed("Не удалось открыть переписку: ${ApiErrors.message(it)}") },
        )
    }
}
