package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntRect
import androidx.navigation.NavHostController
import kotlin.collections.emptySet
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoEditorSession
import ru.garsario.garsario.feature.statuses.data.StatusItem

// Scaffold content of the statuses tab: it reads the feed, author and settings state and
// lays out the author list and the refresh indicator.
// Members used here but declared elsewhere in the file:
//   fun clear(session: PhotoEditorSession)
//   fun StatusesTab_lambda_0(feed: State<StatusFeedState>): StatusFeedState
//   fun StatusesTab_lambda_2(settings: State<AppSettings>): AppSettings
//   fun StatusesTab_lambda_4(seen: State<Pair<String, Set<String>>>): Pair<String, Set<String>>
//   fun StatusesTab_lambda_5(auth: State<AuthState>): AuthState
//   fun StatusesTab_lambda_6(names: State<Map<String, String>>): Map<String, String>
//   fun StatusesTab_lambda_10(editor: MutableState<PhotoEditorSession?>, session: PhotoEditorSession?)
//   fun StatusesTab_lambda_15(editingBusy: MutableState<Boolean>): Boolean
//   fun StatusesTab_lambda_41_0_3_0(menuAnchors: SnapshotStateMap<String, IntRect>, menuFor: MutableState<String?>, it: StatusItem)
//   @Composable fun StatusesTab_lambda_41_0_4(vm: StatusesViewModel, pickFile: () -> Unit, ui: State<StatusesUiState>)
//   fun StatusesTab_lambda_41_0_5_0(vm: StatusesViewModel, nav: NavHostController, viewerOpen: State<Boolean>, avatarFor: MutableState<String?>, it: StatusAuthorGroup)
//   fun StatusesTab_lambda_41_0_6_0(menuAnchors: SnapshotStateMap<String, IntRect>, menuFor: MutableState<String?>, id: String, bounds: IntRect)
//   @Composable fun StatusesTab_lambda_41_0_7(vm: StatusesViewModel, ui: State<StatusesUiState>)
@Composable
private fun StatusesTab_lambda_41(
    vm: StatusesViewModel,
    pickFile: () -> Unit,
    viewerOpen: State<Boolean>,
    nav: NavHostController,
    pickEdit: () -> Unit,
    feed: State<StatusFeedState>,
    seen: State<Pair<String, Set<String>>>,
    auth: State<AuthState>,
    names: State<Map<String, String>>,
    settings: State<AppSettings>,
    menuAnchors: SnapshotStateMap<String, IntRect>,
    menuFor: MutableState<String?>,
    ui: State<StatusesUiState>,
    avatarFor: MutableState<String?>,
    padding: PaddingValues,
) {
    Box(Modifier.fillMaxSize()) {
        val items = StatusesTab_lambda_0(feed).items
        // Seen ids only count when they were recorded for the signed-in user.
        val seenIds = if (StatusesTab_lambda_4(seen).first == StatusesTab_lambda_5(auth).user?.id) {
            StatusesTab_lambda_4(seen).second
        } else {
            // With no signed-in user, user?.id is null and never equals the recorded id, so every
            // status shows as unseen.
            emptySet()
        }
        // Keyed on vm, so the list gets the same function reference on each recomposition until
        // the view model changes.
        val onRefresh = remember(vm) { vm::refresh }
        val onRetry = remember(vm) { vm::retry }
        val onViewer = remember(vm, viewerOpen, nav) { statusesTabViewer(vm, nav, viewerOpen) }
        // With no keys, this lambda keeps the menuAnchors and menuFor holders from the first
        // composition. It reads and writes through those holders, so later values are still seen.
        val onMenu = remember { { it: StatusItem -> StatusesTab_lambda_41_0_3_0(menuAnchors, menuFor, it) } }
        val onAuthor = remember(vm, viewerOpen, nav) {
            { group: StatusAuthorGroup -> StatusesTab_lambda_41_0_5_0(vm, nav, viewerOpen, avatarFor, group) }
        }
        // Same as onMenu: the holders are captured once, and the anchor bounds are looked up by
        // status id.
        val onAnchor = remember {
            { id: String, bounds: IntRect -> StatusesTab_lambda_41_0_6_0(menuAnchors, menuFor, id, bounds) }
        }
        // Arguments are positional, so their order must match the parameter order of
        // StatusAuthorList.
        StatusAuthorList(
            items, seenIds, StatusesTab_lambda_6(names),
            StatusesTab_lambda_2(settings).statusTtlHours, StatusesTab_lambda_5(auth).user?.avatarUrl,
            StatusesTab_lambda_5(auth).user?.firstName.orEmpty(),
            StatusesTab_lambda_5(auth).user?.lastName.orEmpty(),
            StatusesTab_lambda_0(feed).loading, StatusesTab_lambda_0(feed).error,
            onRefresh, pickFile, onViewer,
            onMenu, onRetry,
            { StatusesTab_lambda_41_0_4(vm, pickFile, ui) },
            pickEdit, onAuthor,
            padding, onAnchor,
            { StatusesTab_lambda_41_0_7(vm, ui) },
            StatusesTab_lambda_5(auth).user?.id,
        )
        // The bar shows only while refreshing, on top of the list. The initial load uses the
        // loading flag passed to the list.
        if (StatusesTab_lambda_0(feed).refreshing) LinearProgressIndicator(
            Modifier.fillMaxWidth().align(Alignment.TopCenter),
        )
    }
}

private fun StatusesTab_lambda_42_0_0(
    session: PhotoEditorSession,
    editingBusy: MutableState<Boolean>,
    editor: MutableState<PhotoEditorSession?>,
) {
    // While editing is busy this does nothing, so the session and the editor state stay as they
    // are until the work ends.
    if (!StatusesTab_lambda_15(editingBusy)) {
        clear(session)
        // The session is cleared before the editor state is set to null, so it is released while
        // still referenced here.
        StatusesTab_lambda_10(editor, null)
    }
}
