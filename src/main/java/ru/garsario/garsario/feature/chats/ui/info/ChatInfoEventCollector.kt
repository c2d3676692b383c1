/*
 * Turns each chat-info event into a UI effect. Snackbars and navigation go through shared helpers.
 * Leaving a group closes to the desktop only when the event's chat matches this route's chat. File
 * exports open a save picker on a new coroutine in the given scope.
 */
package ru.garsario.garsario.feature.chats.ui.info

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.ChatInfoRoute
import ru.garsario.garsario.app.nav.closeToDesktop
import ru.garsario.garsario.ui.platform.FilePicker
import ru.garsario.garsario.feature.chats.ui.chat.go
import ru.garsario.garsario.feature.chats.ui.chat.showSnack

/** Обрабатывает события [ChatInfoEvent] (снек / навигация / закрытие / сохранение файла). */
internal class ChatInfoEventCollector(
    private val route: ChatInfoRoute,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : FlowCollector<ChatInfoEvent> {
    /**
     * Returns without waiting for a file save, because the save runs in its own coroutine launched
     * in scope.
     */
    override suspend fun emit(e: ChatInfoEvent) {
        when (e) {
            is ChatInfoEvent.Snack -> showSnack(scope, snackbar, e.text)
            is ChatInfoEvent.Open -> nav.go(scope, snackbar, e.route)
            is ChatInfoEvent.LeftGroup -> if (e.chatId == route.chatId) nav.closeToDesktop()
            // сохранение экспортированной переписки в выбранный пользователем файл
            is ChatInfoEvent.ShareFile -> scope.launch {
                // If the picker returns null (cancelled), the coroutine ends quietly and no
                // snackbar is shown.
                val target = FilePicker.save("Экспорт чата", "Переписка «${e.title}».txt") ?: return@launch
                // runCatching turns any copy failure into the error snackbar instead of an
                // exception. An existing target file is overwritten.
                val saved = runCatching { e.file.copyTo(target, overwrite = true) }.isSuccess
                showSnack(scope, snackbar, if (saved) "Сохранено" else "Не удалось сохранить файл")
            }
        }
    }
}
