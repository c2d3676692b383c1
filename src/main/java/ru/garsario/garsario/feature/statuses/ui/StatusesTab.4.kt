package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.IntRect
import androidx.navigation.NavHostController
import java.io.File
import ru.garsario.garsario.feature.chats.ui.media.attach.CameraButton
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.ui.motion.IconButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StatusesTopBar(vm: StatusesViewModel, viewerOpen: State<Boolean>, nav: NavHostController) {
    // The title is empty and both the normal and scrolled container colors are transparent, so the
    // bar never tints when content scrolls under it. The remembered lambdas keep the same instance
    // across recompositions until their keys change.
    TopAppBar(title = {}, actions = {
        TextButton(onClick = remember(vm, viewerOpen, nav) { { openViewerAction(vm, nav, viewerOpen) } }) { Text("Просмотр") }
        val onClick = remember(vm) { vm::refresh }
        IconButton(onClick = onClick, modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)) {
            Icon(Icons.Default.Refresh, contentDescription = "Обновить")
        }
    }, colors = TopAppBarDefaults.topAppBarColors(
        containerColor = Color.Transparent,
        scrolledContainerColor = Color.Transparent,
    ))
}

@Composable
private fun StatusesSnackbarHost(snackbar: SnackbarHostState) {
    SnackbarHost(snackbar)
}

// The menu opens only for an item whose anchor bounds are known.
private fun showMenuIfAnchored(
    menuAnchors: SnapshotStateMap<String, IntRect>,
    menuFor: MutableState<StatusItem?>,
    item: StatusItem,
) {
    if (menuAnchors[item.id] != null) setMenuForItem(menuFor, item)
}

@Composable
private fun StatusesCameraButton(vm: StatusesViewModel, pickFile: () -> Unit, ui: State<StatusesUiState>) {
    // The picked file is passed on as a one-element list. The button stays disabled unless the
    // busy state is Idle.
    CameraButton(onFilePicked = remember(vm) { { f: File -> vm.onPicked(listOf(f)) } }, enabled = statusesUiState(ui).busy == StatusesBusy.Idle, onClick = pickFile)
}

// A blank author id opens the viewer directly; otherwise the avatar menu is shown for the group.
private fun onAuthorGroupTap(
    vm: StatusesViewModel,
    nav: NavHostController,
    viewerOpen: State<Boolean>,
    avatarFor: MutableState<StatusAuthorGroup?>,
    group: StatusAuthorGroup,
) {
    if (group.latest.author.id.isBlank()) openStatusesGroup(vm, nav, viewerOpen, group) else setAvatarForGroup(avatarFor, group)
}

// A null bounds value means the anchor left the layout; an open menu for it is closed.
private fun onMenuAnchorChanged(
    menuAnchors: SnapshotStateMap<String, IntRect>,
    menuFor: MutableState<StatusItem?>,
    id: String,
    bounds: IntRect?,
) {
    // Non-null bounds overwrite any earlier entry for the id. On removal, only a menu open for
    // this same id is closed, and a menu open for another item stays.
    if (bounds == null) { menuAnchors.remove(id); if (menuForItem(menuFor)?.id == id) setMenuForItem(menuFor, null) } else menuAnchors[id] = bounds
}

@Composable
private fun PublicAudienceRow(vm: StatusesViewModel, ui: State<StatusesUiState>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        val onToggle = remember(vm) { vm::setPublicAudience }
        // The checkbox is disabled while work is in progress or a photo caption is pending, so the
        // audience can't change during that flow.
        Checkbox(
            checked = statusesUiState(ui).publicAudience,
            onCheckedChange = onToggle, enabled = statusesUiState(ui).busy == StatusesBusy.Idle && statusesUiState(ui).captionForPhoto == null,
        )
        // The label reads the same publicAudience flag as the checkbox, so the two always agree.
        Text(if (statusesUiState(ui).publicAudience) "Новая история: для всех" else "Новая история: только контакты")
    }
}
