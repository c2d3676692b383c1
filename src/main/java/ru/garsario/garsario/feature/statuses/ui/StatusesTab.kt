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
import ru.garsario.garsario.ui.motion.MenuScaffold100
import ru.garsario.garsario.ui.platform.PickKind
import ru.garsario.garsario.ui.platform.rememberFilePicker

@Composable
fun StatusesTab(nav: NavHostController) {
    val vm = shellViewModel<StatusesViewModel>()
    val feed by vm.feed.collectAsStateWithLifecycle()
    val ui by vm.ui.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val viewerOpen by vm.viewerOpen.collectAsStateWithLifecycle()
    val seen by vm.seenState.collectAsStateWithLifecycle()
    val auth by vm.currentUser.collectAsStateWithLifecycle()
    val names by vm.contactNames.names.collectAsStateWithLifecycle()
    // ReportViewModel берётся из shell-хранилища под ключом вкладки статусов.
    val reportVm = shellViewModel<ReportViewModel>(key = REPORT_VM_KEY)
    // Shared by the editor save handler and the tab overlays, so both show messages in one host.
    val snackbar = remember { SnackbarHostState() }
    // Coroutines launched here, including the save started from the editor, are cancelled when
    // this tab leaves composition.
    val scope = rememberCoroutineScope()

    // Локальный редактор фото для статуса и его состояние.
    val editor = remember { mutableStateOf<PhotoEditorSession?>(null) }
    // Shared between the picker handler and the save handler, which both receive it.
    val editorOwner = remember { mutableStateOf<Any?>(null) }
    // One flag shared by the picker, cancel and save handlers for the same editor session.
    val editingBusy = remember { mutableStateOf(false) }
    val userId = auth.user?.id
    // При смене пользователя открытый редактор очищается и закрывается.
    LaunchedEffect(userId) {
        editor.value?.let { clear(it) }
        editor.value = null
    }
    // Keyed on Unit, so it is set up once per entry into composition; its dispose step runs when
    // the tab leaves composition, not on user change.
    DisposableEffect(Unit) {
        editorDisposable(editor, this)
    }
    val pickEdit =
        rememberFilePicker(
            title = "Фото для редактора статуса",
            kind = PickKind.Images,
            onFilesPicked = { files ->
                onEditorFilesPicked(ui, editingBusy, vm, editor, editorOwner, files)
            },
        )

    // Меню статуса; его якорь берётся из menuAnchors по id статуса.
    val menuFor = remember { mutableStateOf<StatusItem?>(null) }
    val addMenu = remember { mutableStateOf(false) }
    // Keyed by status id; a status with no recorded bounds yields a null anchor for the menu
    // sheet.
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
            onFilesPicked = vm::onPicked,
        )

    MenuScaffold100(
        content = {
            statusesContent(vm, viewerOpen, nav)
        },
        snackbar = {
            snackbarContent(snackbar)
        },
        overlay = { innerPadding ->
            statusesScaffoldContent(vm, pickFile, viewerOpen, nav, pickEdit, feed, seen, auth, names, settings, menuAnchors, menuFor, ui, avatarFor, innerPadding)
        },
    )

    // Редактор фото поверх вкладки, пока открыта сессия.
    editor.value?.let { session ->
        PhotoEditorDialog(
            session = session,
            publishLabel = "Мой статус",
            onCancel = {
                onEditorCancel(session, editingBusy, editor)
            },
            onPublish = {
                onEditorSave(session, scope, editorOwner, editingBusy, snackbar, vm, editor)
            },
            onRetake = pickEdit,
        )
    }

    menuFor.value?.let { item ->
        StatusMenuSheet(
            item = item,
            canDelete = vm.canDelete(item),
            onDismiss = { menuFor.value = null },
            onShareClick = { vm.requestShare(item) },
            onDeleteClick = { openDeleteDialog(item, deleteFor) },
            onReportClick = { reportVm.start(reportTarget(item)) },
            anchor = menuAnchors[item.id],
        )
    }

    deleteFor.value?.let { item ->
        DeleteStatusDialog(
            item = item,
            onDismiss = { deleteFor.value = null },
            onConfirm = { vm.delete(item) },
        )
    }

    avatarFor.value?.let { group ->
        StatusAvatarActionHost(
            authorId = group.latest.author.id,
            onDismiss = { avatarFor.value = null },
            onProfileClick = { openViewer(nav, viewerOpen) },
            onCallClick = { openProfilePhoto(group, profilePhotoFor) },
            onDeleteOrHideClick = {},
        )
    }

    // Просмотр фото профиля автора; имя берётся из контактов, иначе отображаемое.
    profilePhotoFor.value?.let { group ->
        val author = group.latest.author
        // When the contacts map has no entry for the author id, the author's display name is used.
        StatusProfilePhotoDialog(
            avatarRef = author.avatarUrl,
            title = names[author.id] ?: author.displayName,
            onDismiss = { profilePhotoFor.value = null },
        )
    }

    // Оверлеи вкладки показываются, только пока просмотрщик закрыт.
    if (!viewerOpen) StatusOverlays(vm, reportVm, snackbar)
}

// Ключ ReportViewModel вкладки статусов в shell-хранилище.
const val REPORT_VM_KEY = "report:statuses"
