/*
 * Commits a photo from the internal editor as a status post and reports the outcome in a snackbar.
 * The owner, the busy flag and the open editor photo are MutableState values held by the calling
 * composable. The function reads the owner captured when the editor opened, sets the busy flag,
 * and launches the render and the post on the given scope. Only a successful post clears the
 * editor.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.di.shellViewModel
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoEditorDialog
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoEditorSession
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.ui.motion.MenuScaffold
import ru.garsario.garsario.ui.platform.PickKind
import ru.garsario.garsario.ui.platform.rememberFilePicker
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.safety.ui.ReportFlowHost
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import ru.garsario.garsario.app.nav.StatusViewerRoute
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.chats.ui.media.editor.EditorPhoto
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Checkbox
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.feature.chats.ui.media.attach.CameraButton
import ru.garsario.garsario.ui.motion.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.TooltipScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.navigation.NavOptionsBuilder
import kotlinx.coroutines.CoroutineScope
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FloatingActionButton
import ru.garsario.garsario.ui.motion.Icon

/**
 * Публикация фото из внутреннего редактора. Владелец зафиксирован при открытии редактора,
 * коммит гейтится [editingBusy] (без двойного коммита); ничего не делает, если фото или
 * владельца нет.
 */
private fun confirmEditorPhoto(
    session: PhotoEditorSession, scope: CoroutineScope,
    editorOwner: MutableState<AccountEnd?>, editingBusy: MutableState<Boolean>,
    snackbar: SnackbarHostState, vm: StatusesViewModel,
    editor: MutableState<EditorPhoto?>,
) {
    // The photo and the owner are read before launching, so the post uses the owner captured at
    // this moment even if editorOwner changes during rendering.
    val photo = session.current
    val owner = editorOwner.value
    // The busy check comes first, so a tap during an earlier commit is ignored whatever the photo
    // and owner are.
    if (editingBusy.value || photo == null || owner == null) return
    // Set before launching so a second confirm during rendering or posting hits the busy check and
    // returns.
    editingBusy.value = true
    // The work lives only as long as scope. If the scope is cancelled mid-post, the fold never
    // runs, the editor stays open, and finally still resets the flag.
    scope.launch {
        try {
            // On render failure the editor stays open; the finally block still clears the busy
            // flag.
            val bytes = session.renderCommit().getOrElse {
                // Shows the exception's message, or its class's simple name when the message is
                // null. showSnackbar suspends until the snackbar is dismissed, so the busy flag
                // stays set until then.
                snackbar.showSnackbar("Не удалось собрать фото: ${it.message ?: it::class.simpleName}")
                // return@launch leaves only the coroutine, so the editor and its edits are kept
                // for another try.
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
