package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.StatusViewerRoute
import ru.garsario.garsario.feature.auth.data.AccountEnd084
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.media.editor.EditorPhoto
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoEditorSession
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FloatingActionButton
import ru.garsario.garsario.ui.motion.Icon

// This file holds part of the StatusesTab top-level declarations: the editor confirm and
// delete or profile-photo requests, the viewer and overlay callbacks, and the add-status
// floating button with its tooltip.

/**
 * Публикация фото из внутреннего редактора. Владелец зафиксирован при открытии редактора,
 * коммит гейтится [editingBusy] (без двойного коммита); ничего не делает, если фото или
 * владельца нет.
 */
private fun confirmEditorPhoto(
    session: PhotoEditorSession, scope: CoroutineScope,
    editorOwner: MutableState<AccountEnd084?>, editingBusy: MutableState<Boolean>,
    snackbar: SnackbarHostState, vm: StatusesViewModel,
    editor: MutableState<EditorPhoto?>,
) {
    val photo = session.current
    val owner = editorOwner.value
    if (editingBusy.value || photo == null || owner == null) return
    // Set before launching so a second confirm during rendering or posting hits the busy check and
    // returns.
    editingBusy.value = true
    scope.launch {
        try {
            // On render failure the editor stays open; the finally block still clears the busy
            // flag.
            val bytes = session.renderCommit().getOrElse {
                snackbar.showSnackbar("Не удалось собрать фото: ${it.message ?: it::class.simpleName}")
                return@launch
            }
            // The editor is closed only on success, so a failed post can be retried with the same
            // edits. queued true means the upload continues in the background.
            vm.postStatus(owner, bytes, PHOTO_WORK, null).fold(
                onSuccess = { queued ->
                    editor.value = null
                    snackbar.showSnackbar(if (queued) "Загружаю статус…" else "Пост опубликован")
                },
                onFailure = { snackbar.showSnackbar("Не удалось опубликовать: ${it.message ?: it::class.simpleName}") },
            )
        } finally {
            // Runs on every exit, including the early return and cancellation, so the button never
            // stays locked.
            editingBusy.value = false
        }
    }
}

/** Запросить удаление статуса. */
private fun requestDelete(item: StatusItem, deleteFor: MutableState<StatusItem?>) {
    // Only stores the item; no deletion happens here.
    deleteFor.value = item
}

/** Открыть вьюер статусов, если он ещё не открыт (без дубля экрана в стэке). */
private fun openViewer(nav: NavHostController, viewerOpen: State<Boolean>) {
    // The open-state check and launchSingleTop together keep repeated taps from stacking viewer
    // screens.
    if (!viewerOpen.value) nav.navigate(StatusViewerRoute) { launchSingleTop = true }
}

/** Запросить смену фото профиля из меню статуса. */
private fun requestProfilePhoto(group: StatusAuthorGroup, profilePhotoFor: MutableState<StatusAuthorGroup?>) {
    profilePhotoFor.value = group
}

/** Показать сообщение статус-действия в снэкбаре. */
private fun showStatusMessage(scope: CoroutineScope, snackbar: SnackbarHostState, message: String) {
    // Launched because showSnackbar suspends until the message is dismissed.
    scope.launch { snackbar.showSnackbar(message) }
}

/** Переслать статус из [req] в выбранный чат. */
private fun shareStatusWith(vm: StatusesViewModel, req: ShareRequest, chat: ChatSummary) {
    vm.share(req.item, chat)
}

/** Тултип add-status FAB: текст зависит от того, выкладывается ли статус. */
@Composable
private fun TooltipScope.addStatusFabTooltip(busy: Boolean) {
    PlainTooltip {
        Text(if (busy) "Статус выкладывается…" else "Добавить статус")
    }
}

/**
 * Add-status FAB с busy-семантикой: пока [busy] — спиннер вместо «+», тап игнорируется.
 */
@Composable
private fun addStatusFabButton(busy: Boolean, onClick: () -> Unit) {
    // Keyed on busy so the click lambda sees the current value; taps during posting do nothing.
    val fabClick = remember(busy, onClick) { { if (!busy) onClick() } }
    // The label tracks busy so accessibility services announce the posting state instead of the
    // add action.
    val fabLabel = remember<SemanticsPropertyReceiver.() -> Unit>(busy) {
        { contentDescription = if (busy) "Статус выкладывается, подождите" else "Добавить статус" }
    }
    FloatingActionButton(
        onClick = fabClick,
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand).semantics(mergeDescendants = false, properties = fabLabel),
    ) {
        // The spinner uses the content color so it matches the "+" icon it replaces.
        if (busy) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = LocalContentColor.current, strokeWidth = 2.5.dp)
        else Icon(XionIcons.Add, contentDescription = null)
    }
}

/** Навигация одиночной вершиной — без дубля экрана при повторном тапе. */
private fun singleTopOptions(options: NavOptionsBuilder) { options.launchSingleTop = true }
