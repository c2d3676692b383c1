package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.io.File
import ru.garsario.garsario.app.nav.StatusViewerRoute
import ru.garsario.garsario.feature.auth.data.AccountEnd084
import ru.garsario.garsario.feature.chats.ui.media.editor.EditorPhoto
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoEditorSession
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.statuses.data.StatusItem

/** Report target for a status: empty author id and blank author name are passed as null. */
fun reportTarget(item: StatusItem): ReportTarget {
    val author = item.author
    return ReportTarget(
        ReportTargetType.Status,
        item.id,
        author.id.ifEmpty { null },
        author.fullName.ifBlank { null },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddStatusFab(busy: Boolean, onClick: () -> Unit) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        tooltip = { PlainTooltip { Text(if (busy) "Публикация…" else "Новый статус") } },
        state = rememberTooltipState(),
    ) {
        // Clicks are ignored while busy instead of disabling the button, so the spinner and the
        // "Публикация…" tooltip stay visible during publishing.
        FloatingActionButton(onClick = { if (!busy) onClick() }) {
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                Icon(Icons.Filled.Add, contentDescription = "Новый статус")
            }
        }
    }
}

private fun PhotoEditorSession.clear() {
    photos.clear()
    previews.clear()
    thumbs.clear()
}

/** Opens the author's statuses and shows the viewer unless it is already open. */
private fun openStatusAuthor(
    vm: StatusesViewModel,
    nav: NavHostController,
    viewerOpen: State<Boolean>,
    group: StatusAuthorGroup,
) {
    vm.openAuthor(group)
    // When the viewer is already showing, only the model's selection changes and no second
    // navigation is made.
    if (!viewerOpen.value) {
        nav.navigate(StatusViewerRoute) { launchSingleTop = true }
    }
}

/** Releases the editor session's photos when the effect leaves the composition. */
private fun DisposableEffectScope.disposeEditor(editor: MutableState<PhotoEditorSession?>): DisposableEffectResult =
    onDispose { editor.value?.clear() }

/** Starts a new photo editor session with the first picked file, if nothing is busy. */
private fun onStatusPhotosPicked(
    ui: State<StatusesUiState>,
    editingBusy: MutableState<Boolean>,
    vm: StatusesViewModel,
    editor: MutableState<PhotoEditorSession?>,
    editorOwner: MutableState<AccountEnd084?>,
    files: List<File>,
) {
    // While a status is being published or edited, a new pick is ignored rather than queued.
    if (ui.value.busy == StatusesBusy.Idle && !editingBusy.value) {
        // Only the first file is used; an empty pick does nothing.
        val file = files.firstOrNull() ?: return
        // Without a captured owner no session is opened, and the pick is dropped.
        val owner = vm.captureStoryOwner() ?: return
        // The disposal effect only clears the session held at that moment, so the replaced
        // session's photos must be cleared here or they stay behind.
        editor.value?.clear()
        editorOwner.value = owner
        editor.value = PhotoEditorSession().apply { add(listOf(EditorPhoto(1L, file))) }
    }
}

/** Loads the public stories and shows the viewer unless it is already open. */
private fun openPublicStories(
    vm: StatusesViewModel,
    nav: NavHostController,
    viewerOpen: State<Boolean>,
) {
    vm.publicStories()
    // Same rule as for an author: navigate only when the viewer is not yet open.
    if (!viewerOpen.value) {
        nav.navigate(StatusViewerRoute) { launchSingleTop = true }
    }
}
