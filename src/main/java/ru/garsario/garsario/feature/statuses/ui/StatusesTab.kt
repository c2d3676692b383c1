/*
 * Renders the statuses tab in Compose. It collects the view model's flows as lifecycle-aware state
 * and draws the author list inside a scaffold with a top bar, a snackbar host and an add button.
 * Dialogs and sheets are layered on top, and each one is driven by its own nullable MutableState
 * holder: the editor session, the status menu, the delete target, the avatar target and the
 * profile-photo target. Picking a photo through the editor picker opens a PhotoEditorSession tied
 * to the story owner captured at that moment. Publishing runs saveEditedPhoto in a coroutine
 * guarded by editingBusy. Navigation to the viewer uses launchSingleTop and is skipped while
 * viewerOpen is already true.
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

@Composable
fun StatusesTab(nav: NavHostController) {
    val vm = shellViewModel<StatusesViewModel>()
    val feed by vm.feed.collectAsStateWithLifecycle()
    // The State object is kept alongside the delegated value because helpers such as
    // onStatusPhotosPicked and PublicAudienceRow read .value when they run. Passing the holder
    // lets those callbacks see the current busy flag rather than the one captured at composition.
    val uiState = vm.ui.collectAsStateWithLifecycle()
    val ui by uiState
    val settings by vm.settings.collectAsStateWithLifecycle()
    // Kept as a State for the same reason as uiState: navigation helpers check viewerOpen.value at
    // tap time to decide whether to navigate.
    val viewerOpenState = vm.viewerOpen.collectAsStateWithLifecycle()
    val viewerOpen by viewerOpenState
    val seen by vm.seenState.collectAsStateWithLifecycle()
    val auth by vm.currentUser.collectAsStateWithLifecycle()
    val names by vm.contactNames.names.collectAsStateWithLifecycle()
    // ReportViewModel берётся из shell-хранилища под ключом вкладки статусов.
    val reportVm = shellViewModel<ReportViewModel>(key = REPORT_VM_KEY)
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Локальный редактор фото для статуса и его состояние.
    val editor = remember { mutableStateOf<PhotoEditorSession?>(null) }
    // Holds the account returned by captureStoryOwner when the editor opened. Publishing uses this
    // captured owner, not whoever is signed in at publish time, and publishing is refused while it
    // is null.
    val editorOwner = remember { mutableStateOf<AccountEnd?>(null) }
    // True while an edited photo is being saved. While it is set, cancel is blocked, further
    // publishes are blocked and new picks are ignored. It is handed to saveEditedPhoto together
    // with the editor holders.
    val editingBusy = remember { mutableStateOf(false) }
    val userId = auth.user?.id
    // При смене пользователя открытый редактор очищается и закрывается.
    LaunchedEffect(userId) {
        editor.value?.clear()
        editor.value = null
    }
    // Keyed on Unit, so it only registers cleanup. When StatusesTab leaves composition, any open
    // session's photos, previews and thumbs are cleared.
    DisposableEffect(Unit) {
        disposeEditor(editor)
    }
    val pickEdit =
        rememberFilePicker(
            title = "Фото для редактора статуса",
            kind = PickKind.Images,
            onPicked = { files ->
                onStatusPhotosPicked(uiState, editingBusy, vm, editor, editorOwner, files)
            },
        )

    // Меню статуса; его якорь берётся из menuAnchors по id статуса.
    val menuFor = remember { mutableStateOf<StatusItem?>(null) }
    val addMenu = remember { mutableStateOf(false) }
    // Maps a status id to its last known on-screen bounds. onMenuAnchorChanged adds an entry on
    // layout and removes it when the anchor goes away, so a missing key means the item is not laid
    // out.
    val menuAnchors = remember { androidx.compose.runtime.mutableStateMapOf<String, androidx.compose.ui.unit.IntRect>() }
    val deleteFor = remember { mutableStateOf<StatusItem?>(null) }
    // Меню действий по аватару автора и просмотр его фото профиля.
    val avatarFor = remember { mutableStateOf<StatusAuthorGroup?>(null) }
    val profilePhotoFor = remember { mutableStateOf<StatusAuthorGroup?>(null) }
    // Смена пользователя закрывает меню аватара и просмотр фото профиля.
    LaunchedEffect(userId) {
        avatarFor.value = null
        profilePhotoFor.value = null
    }
    val pickFile =
        rememberFilePicker(
            title = "Фото или видео для статуса",
            kind = PickKind.ImagesAndVideos,
            onPicked = vm::onPicked,
        )

    // The add button shows busy for any ui.busy other than Idle. The seen set is stored as a pair
    // with the user id it belongs to. The set is used only when that id equals the current userId,
    // so a set left over from another account marks nothing as seen.
    MenuScaffold(
        topBar = { StatusesTopBar(vm, viewerOpenState, nav) },
        snackbarHost = { StatusesSnackbarHost(snackbar) },
        floatingActionButton = { AddStatusFab(ui.busy != StatusesBusy.Idle, pickFile) },
    ) { innerPadding ->
        StatusAuthorList(
            feed = feed,
            seen = if (seen.first == userId) seen.second else emptySet(),
            names = names,
            me = auth.user,
            padding = innerPadding,
            header = {
                PublicAudienceRow(vm, uiState)
                TextButton(onClick = pickEdit, enabled = ui.busy == StatusesBusy.Idle) { Text("Фото через редактор") }
            },
            onAddStatus = pickFile,
            onRetry = vm::refresh,
            onAuthor = { group -> onAuthorGroupTap(vm, nav, viewerOpenState, avatarFor, group) },
        )
    }

    // Редактор фото поверх вкладки, пока открыта сессия.
    editor.value?.let { session ->
        PhotoEditorDialog(
            session = session,
            publishLabel = "Мой статус",
            onCancel = {
                if (!editingBusy.value) { session.clear(); editor.value = null }
            },
            onPublish = {
                val photo = session.current
                val owner = editorOwner.value
                if (photo != null && owner != null && !editingBusy.value) {
                    // The flag is set before the coroutine launches. A second publish tap arriving
                    // before the save starts then fails the !editingBusy check above instead of
                    // starting a duplicate save.
                    editingBusy.value = true
                    scope.launch { saveEditedPhoto(snackbar, vm, photo, owner, session, editor, editingBusy) }
                }
            },
            onRetake = pickEdit,
        )
    }

    // anchorRect can be null here if the item's bounds were removed after the menu opened; the
    // sheet receives that null as-is. Delete does not act directly; it only sets deleteFor, which
    // opens the confirmation dialog below.
    menuFor.value?.let { item ->
        StatusMenuSheet(
            item = item,
            canDelete = vm.canDelete(item),
            onDismiss = { menuFor.value = null },
            anchorRect = menuAnchors[item.id],
            onShare = { vm.requestShare(item) },
            onDelete = { requestDelete(item, deleteFor) },
            onReport = { reportVm.start(reportTarget(item)) },
        )
    }

    // Deletion happens only on confirm, through vm.delete. Dismissing just clears deleteFor.
    deleteFor.value?.let { item ->
        DeleteStatusDialog(
            item = item,
            onDismiss = { deleteFor.value = null },
            onConfirm = { vm.delete(item) },
        )
    }

    // The host receives only the latest status's author id. Choosing the profile photo moves the
    // group into profilePhotoFor, and the no-status callback does nothing.
    avatarFor.value?.let { group ->
        StatusAvatarActionHost(
            authorId = group.latest.author.id,
            onDismiss = { avatarFor.value = null },
            onOpenViewer = { openViewer(nav, viewerOpenState) },
            onProfilePhoto = { requestProfilePhoto(group, profilePhotoFor) },
            onNoStatus = {},
        )
    }

    // Просмотр фото профиля автора; имя берётся из контактов, иначе отображаемое.
    profilePhotoFor.value?.let { group ->
        val author = group.latest.author
        // Example: if names holds an entry for the author's id, that entry is shown; otherwise
        // author.displayName is used.
        StatusProfilePhotoDialog(
            avatarUrl = author.avatarUrl,
            name = names[author.id] ?: author.displayName,
            onDismiss = { profilePhotoFor.value = null },
        )
    }

    // Оверлеи вкладки показываются, только пока просмотрщик закрыт.
    if (!viewerOpen) StatusOverlays(vm, reportVm, snackbar)
}

// Ключ ReportViewModel вкладки статусов в shell-хранилище.
const val REPORT_VM_KEY = "report:statuses"

/**
 * Hosts the view-model-driven overlays. StatusesTab calls it only while the viewer is closed, so
 * these overlays and the event collection stop while the viewer is on screen.
 */
@Composable
fun StatusOverlays(
    vm: StatusesViewModel,
    reportVm: ReportViewModel,
    snackbar: SnackbarHostState
) {
    val ui by vm.ui.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Collection is tied to vm and restarts if a different instance is passed in. Each Toast is
    // shown in its own launch, because showSnackbar suspends until the snackbar is dismissed and
    // would otherwise hold back later events.
    LaunchedEffect(vm) {
        vm.events.collect { event ->
            when (event) {
                is StatusesEvent.Toast -> {
                    val message = event.text
                    scope.launch { snackbar.showSnackbar(message) }
                }
            }
        }
    }

    // A non-null captionForPhoto means the caption dialog is open. Its Boolean value says whether
    // the pending media is a photo. The dialog shows as publishing only while busy is Uploading.
    ui.captionForPhoto?.let { isPhoto ->
        CaptionDialog(
            isPhoto = isPhoto,
            caption = ui.captionDraft,
            onCaptionChange = vm::editStoryCaption,
            publicAudience = ui.publicAudience,
            publicationError = ui.publicationError,
            publishing = ui.busy == StatusesBusy.Uploading,
            onSubmit = vm::onCaption
        )
    }

    // The report flow started from the status menu through reportVm.start surfaces its result
    // messages as snackbars here.
    ReportFlowHost(
        vm = reportVm,
        onMessage = { message ->
            scope.launch { snackbar.showSnackbar(message) }
        }
    )

    // A non-null share request opens the chat picker. Picking a chat forwards the request's item
    // to vm.share.
    ui.share?.let { pending ->
        ShareSheet(
            chats = pending.chats,
            onDismiss = vm::dismissShare,
            onChatSelected = { chat -> shareStatusWith(vm, pending, chat) }
        )
    }

    // Comments open while ui.comments is non-null. Closing, sending, deleting and the per-comment
    // delete permission are all delegated to the view model.
    ui.comments?.let { thread ->
        CommentsSheet(
            thread = thread,
            events = vm.commentEvents,
            canDelete = vm::canDeleteComment,
            onClose = vm::closeComments,
            onSend = vm::sendComment,
            onDelete = vm::removeComment
        )
    }
}

/** Report target for a status: empty author id and blank author name are passed as null. */
fun reportTarget(item: StatusItem): ReportTarget {
    // Example: an author with id "" and fullName "  " yields a target with null author id and null
    // name, while the status id is always passed.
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
    // The button stays clickable while busy, but the click is swallowed. While busy, a 24dp
    // spinner replaces the plus icon and the tooltip text changes to match.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        tooltip = { PlainTooltip { Text(if (busy) "Публикация…" else "Новый статус") } },
        state = rememberTooltipState(),
    ) {
        FloatingActionButton(onClick = { if (!busy) onClick() }) {
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                Icon(Icons.Filled.Add, contentDescription = "Новый статус")
            }
        }
    }
}

/**
 * Empties the session's three collections in place. The session object itself remains and can
 * still be referenced by its holder.
 */
internal fun PhotoEditorSession.clear() {
    photos.clear()
    previews.clear()
    thumbs.clear()
}

/** Opens the author's statuses and shows the viewer unless it is already open. */
internal fun openStatusAuthor(
    vm: StatusesViewModel,
    nav: NavHostController,
    viewerOpen: State<Boolean>,
    group: StatusAuthorGroup,
) {
    // The author is selected in the view model before navigating, so the viewer opens on that
    // group. If the viewer is already open, only the selection changes. launchSingleTop prevents
    // stacking a second copy of the route.
    vm.openAuthor(group)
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
    editorOwner: MutableState<AccountEnd?>,
    files: List<File>,
) {
    // Does nothing while the tab is busy or a save is running. Only the first picked file is used,
    // and extra files are ignored. With no file or no story owner the function returns without
    // touching the current session. Otherwise the old session is cleared before it is replaced.
    if (ui.value.busy == StatusesBusy.Idle && !editingBusy.value) {
        val file = files.firstOrNull() ?: return
        val owner = vm.captureStoryOwner() ?: return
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
    // Same pattern as openStatusAuthor: load public stories into the view model first, then
    // navigate only when the viewer is not already shown.
    vm.publicStories()
    if (!viewerOpen.value) {
        nav.navigate(StatusViewerRoute) { launchSingleTop = true }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StatusesTopBar(vm: StatusesViewModel, viewerOpen: State<Boolean>, nav: NavHostController) {
    // The title is empty and both container colors are transparent, so the bar takes the scaffold
    // background whether scrolled or not. The click lambdas are remembered by their inputs so they
    // are not recreated on every recomposition.
    TopAppBar(title = {}, actions = {
        TextButton(onClick = remember(vm, viewerOpen, nav) { { openPublicStories(vm, nav, viewerOpen) } }) { Text("Просмотр") }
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
    // Opens the menu only when bounds for the item's id are recorded. Without an anchor the call
    // does nothing.
    if (menuAnchors[item.id] != null) menuFor.value = item
}

@Composable
private fun StatusesCameraButton(vm: StatusesViewModel, pickFile: () -> Unit, ui: State<StatusesUiState>) {
    // A captured file is wrapped as a one-element list and sent into the same onPicked path as
    // gallery picks. The button is enabled only while busy is Idle.
    CameraButton(onCaptured = remember(vm) { { f: File -> vm.onPicked(listOf(f)) } }, enabled = ui.value.busy == StatusesBusy.Idle, onGallery = pickFile)
}

// A blank author id opens the viewer directly; otherwise the avatar menu is shown for the group.
private fun onAuthorGroupTap(
    vm: StatusesViewModel,
    nav: NavHostController,
    viewerOpen: State<Boolean>,
    avatarFor: MutableState<StatusAuthorGroup?>,
    group: StatusAuthorGroup,
) {
    // Example: a group whose latest author id is "" or whitespace opens the viewer for that group
    // directly. Any other id opens the avatar action menu instead.
    if (group.latest.author.id.isBlank()) openStatusAuthor(vm, nav, viewerOpen, group) else avatarFor.value = group
}

// A null bounds value means the anchor left the layout; an open menu for it is closed.
private fun onMenuAnchorChanged(
    menuAnchors: SnapshotStateMap<String, IntRect>,
    menuFor: MutableState<StatusItem?>,
    id: String,
    bounds: IntRect?,
) {
    // A null value drops the recorded anchor and closes the menu if it was open for that same id.
    // A non-null value inserts or overwrites the entry.
    if (bounds == null) { menuAnchors.remove(id); if (menuFor.value?.id == id) menuFor.value = null } else menuAnchors[id] = bounds
}

@Composable
private fun PublicAudienceRow(vm: StatusesViewModel, ui: State<StatusesUiState>) {
    // The audience can be toggled only when nothing is busy and no caption dialog is pending, so
    // it cannot change while a story is being prepared. The label follows ui.publicAudience.
    Row(verticalAlignment = Alignment.CenterVertically) {
        val onToggle = remember(vm) { vm::setStoryAudience }
        Checkbox(
            checked = ui.value.publicAudience,
            onCheckedChange = onToggle, enabled = ui.value.busy == StatusesBusy.Idle && ui.value.captionForPhoto == null,
        )
        Text(if (ui.value.publicAudience) "Новая история: для всех" else "Новая история: только контакты")
    }
}

// This file holds part of the StatusesTab top-level declarations: the editor confirm and
// delete or profile-photo requests, the viewer and overlay callbacks, and the add-status
// floating button with its tooltip.

/** Запросить удаление статуса. */
private fun requestDelete(item: StatusItem, deleteFor: MutableState<StatusItem?>) {
    deleteFor.value = item
}

/** Открыть вьюер статусов, если он ещё не открыт (без дубля экрана в стэке). */
private fun openViewer(nav: NavHostController, viewerOpen: State<Boolean>) {
    if (!viewerOpen.value) nav.navigate(StatusViewerRoute) { launchSingleTop = true }
}

/** Запросить смену фото профиля из меню статуса. */
private fun requestProfilePhoto(group: StatusAuthorGroup, profilePhotoFor: MutableState<StatusAuthorGroup?>) {
    profilePhotoFor.value = group
}

/** Показать сообщение статус-действия в снэкбаре. */
private fun showStatusMessage(scope: CoroutineScope, snackbar: SnackbarHostState, message: String) {
    // Launched in the given scope so the caller is not suspended while the snackbar is shown.
    scope.launch { snackbar.showSnackbar(message) }
}

/** Переслать статус из [req] в выбранный чат. */
private fun shareStatusWith(vm: StatusesViewModel, req: ShareRequest, chat: ChatSummary) {
    // Only the request's item is forwarded; the rest of the request is not used here.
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
    // Re-remembered whenever busy or onClick changes, so the guard checks the current busy value
    // and not one captured earlier.
    val fabClick = remember(busy, onClick) { { if (!busy) onClick() } }
    // The content description is set on the button, and the icon below passes null, so the label
    // comes from these semantics and changes with busy.
    val fabLabel = remember<SemanticsPropertyReceiver.() -> Unit>(busy) {
        { contentDescription = if (busy) "Статус выкладывается, подождите" else "Добавить статус" }
    }
    FloatingActionButton(
        onClick = fabClick,
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand).semantics(mergeDescendants = false, properties = fabLabel),
    ) {
        // The spinner takes LocalContentColor so it matches the button's content color. It is
        // drawn at 22dp with a 2.5dp stroke.
        if (busy) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = LocalContentColor.current, strokeWidth = 2.5.dp)
        else Icon(XionIcons.Add, contentDescription = null)
    }
}

/** Навигация одиночной вершиной — без дубля экрана при повторном тапе. */
private fun singleTopOptions(options: NavOptionsBuilder) { options.launchSingleTop = true }
