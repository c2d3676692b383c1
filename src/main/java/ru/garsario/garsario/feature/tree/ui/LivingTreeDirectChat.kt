package ru.garsario.garsario.feature.tree.ui

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController

import java.util.concurrent.CancellationException

import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.tree.family.KinPerson

/**
 * Открывает личный (direct) чат с участником семьи [p] по его user-id (creator) и
 * переходит в него. Подпись = ФИО либо «Чат». При ошибке показывает snackbar.
 */
internal suspend fun openDirectChat(
    vm: LivingTreeViewModel,
    creator: String,
    nav: NavHostController,
    p: KinPerson,
    snackbar: SnackbarHostState,
) {
    try {
        // Failures from the chat request or from navigation both land in the generic handler
        // below, so the user sees a snackbar instead of a crash.
        val chatId = vm.directChatWith(creator)
        val name = p.fio.ifEmpty { "Чат" }
        nav.navigate(ChatRoute(chatId, name, creator, "direct"))
    } catch (e: CancellationException) {
        throw e // отмену корутины не глотаем
    } catch (e: Exception) {
        // Showing the snackbar suspends, so this coroutine stays busy until it is dismissed.
        snackbar.showSnackbar("Ошибка: ${ApiErrors.message(e)}")
    }
}
