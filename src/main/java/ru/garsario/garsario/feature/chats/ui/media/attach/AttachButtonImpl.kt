/*
 * Draws the chat attach button and connects its attachment sheet, file pickers, camera, contact
 * picker, clipboard dialog and photo editor to AttachViewModel. It also shows dialogs for video
 * preparation, video preview and size errors. Simple UI flags (menu, camera, contact, local GIF or
 * sticker) live in remembered state, while the busy count, video progress and error dialog are
 * collected from view-model flows. Pickers and dialogs call back later, so each action rechecks
 * the latest enabled value and busy == 0. Sent media reach onSend through view-model events, which
 * AttachEventCollector handles.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.chats.ui.media.MediaTexts
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia
import ru.garsario.garsario.feature.chats.ui.media.animation.LocalChatMediaDialog
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackPopup
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoEditorDialog
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.platform.PickKind
import ru.garsario.garsario.ui.platform.rememberFilePicker
import java.io.File
import ru.garsario.garsario.app.di.xionViewModel

@Composable
fun AttachButtonImpl(enabled: Boolean, recipient: String?, onSend: (List<OutgoingMedia>) -> Unit, modifier: Modifier, onOpen: () -> Unit = {}) {
    val vm = xionViewModel<AttachViewModel>()
    val snack = remember { MediaSnackState() }
    // The State holder itself goes to the event collector, so the long-running LaunchedEffect(vm)
    // always calls the newest onSend without restarting.
    val sendState = rememberUpdatedState(onSend)
    val send by sendState
    var menuOpen by remember { mutableStateOf(false) }
    // Keyed by vm, so a different view model starts with a fresh sheet.
    var sheet by remember(vm) { mutableStateOf(AttachmentSheetState()) }
    var cameraOpen by remember { mutableStateOf(false) }
    var contactOpen by remember { mutableStateOf(false) }
    // Holds the chosen file, true for a sticker or false for a GIF, and the session captured when
    // its picker opened.
    var localMedia by remember { mutableStateOf<Triple<File, Boolean, AccountEnd>?>(null) }
    // Set by onGif or onSticker just before the picker launches; the picker callbacks drop their
    // result while it is null.
    var pickerSession by remember { mutableStateOf<AccountEnd?>(null) }
    val localAuth = Xion.graph.authRepository()
    // Callbacks read this instead of enabled, so a result arriving later sees the current value
    // rather than the one captured when the lambda was created.
    val parentEnabled by rememberUpdatedState(enabled)
    val call by Xion.graph.callEngine().state.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val videoProgress by vm.videoProgress.collectAsStateWithLifecycle()
    val dialog by vm.dialog.collectAsStateWithLifecycle()
    LaunchedEffect(vm) { vm.events.collect(AttachEventCollector(snack, sendState)) }
    // Closes the menu, camera, contact picker and local media dialog once disabled; sheet contents
    // and view-model state are left as they are.
    LaunchedEffect(enabled) { if (!enabled) { menuOpen = false; cameraOpen = false; contactOpen = false; localMedia = null } }
    // An empty pick is ignored; otherwise the files join the sheet under Media and the sheet
    // reopens so the user can confirm the selection.
    val pickMedia = rememberFilePicker("Фото (можно несколько)", PickKind.ImagesAndVideos, true) { files -> if (parentEnabled && files.isNotEmpty()) { sheet = sheet.picked(files, AttachmentCategory.Media); menuOpen = true } }
    // Used from the photo editor: the previous selection is restored after picked(), so adding
    // photos does not change which items are checked, and the files also go to vm.onPhotosPicked.
    val pickPhotosMore = rememberFilePicker("Фото (можно несколько)", PickKind.Images, true) { files -> if (parentEnabled) { sheet = sheet.picked(files, AttachmentCategory.Media).copy(selected = sheet.selected); vm.onPhotosPicked(files) } }
    val pickFile = rememberFilePicker("Файл", PickKind.Any, true) { files -> if (parentEnabled && files.isNotEmpty()) { sheet = sheet.picked(files, AttachmentCategory.Document); menuOpen = true } }
    // Only the first file is used, and localMedia is assigned inside mutateProfileSession with the
    // session captured before the picker opened.
    val pickGif = rememberFilePicker("Выбрать локальный GIF", PickKind.Images, false) { files ->
        if (parentEnabled && busy == 0) files.firstOrNull()?.let { file -> pickerSession?.let { session -> localAuth.mutateProfileSession(session) { localMedia = Triple(file, false, session) } } }
    }
    val pickSticker = rememberFilePicker("Выбрать стикер PNG до 512 × 512", PickKind.Images, false) { files ->
        if (parentEnabled && busy == 0) files.firstOrNull()?.let { file -> pickerSession?.let { session -> localAuth.mutateProfileSession(session) { localMedia = Triple(file, true, session) } } }
    }

    Box(modifier, contentAlignment = Alignment.Center) {
        // onOpen fires only when the menu goes from closed to open, not when it closes.
        IconButton({ if (!menuOpen) onOpen(); menuOpen = !menuOpen }, enabled = enabled && busy == 0) {
            Box(contentAlignment = Alignment.Center) {
                // The spinner sits in the same Box as the icon and shows while busy > 0.
                if (busy > 0) CircularProgressIndicator(Modifier.size(36.dp), strokeWidth = 2.dp)
                Icon(XionIcons.attachFile, "Вложение")
            }
        }
        MediaSnackPopup(snack)
    }
    if (menuOpen && enabled) {
        // During an active call, camera input is turned off in both enabledInput and onCamera.
        // onConfirm splits takeSelection's result: media files go to vm.onFiles as one batch, and
        // each document goes separately to vm.onFilePicked. Nothing changes if the selection is
        // empty.
        AttachmentSheet(state = sheet, enabledPick = enabled && busy == 0, enabledInput = enabled && busy == 0 && !call.active, onDismiss = { menuOpen = false }, onCategory = { sheet = sheet.copy(category = it) }, onChoice = { sheet = sheet.toggle(it) }, onMedia = { if (parentEnabled && busy == 0) { menuOpen = false; if (sheet.category == AttachmentCategory.Media) pickMedia() else pickFile() } }, onCamera = { if (parentEnabled && busy == 0 && !call.active) { menuOpen = false; cameraOpen = true } }, onContact = { if (parentEnabled && busy == 0) { menuOpen = false; contactOpen = true } }, onConfirm = { sheet.takeSelection(parentEnabled, busy).let { (next, selected) -> if (selected.isNotEmpty()) { sheet = next; menuOpen = false; vm.onFiles(selected.filter { it.category == AttachmentCategory.Media }.map { it.file }); selected.filter { it.category == AttachmentCategory.Document }.forEach { vm.onFilePicked(it.file) } } } }, onQuality = { if (parentEnabled && busy == 0) { sheet = sheet.copy(quality = it); vm.attachmentQuality(it) } }, onGif = { if (parentEnabled && busy == 0) { menuOpen = false; pickerSession = localAuth.captureProfileSession(); pickGif() } }, onSticker = { if (parentEnabled && busy == 0) { menuOpen = false; pickerSession = localAuth.captureProfileSession(); pickSticker() } })
    }
    // Passes send directly, so the dialog uses the current onSend.
    localMedia?.let { (file, sticker, session) -> LocalChatMediaDialog(file, sticker, session, enabled && busy == 0, onClose = { localMedia = null }, onSend = send) }
    // If the contact file arrives while disabled or busy, it is deleted instead of attached.
    if (contactOpen && enabled) ContactAttachment(onClose = { contactOpen = false }, onSelectedFile = { file, stillAuthorized -> contactOpen = false; if (parentEnabled && busy == 0) vm.onFilePicked(file, true, stillAuthorized) else file.delete() })
    // The editor stays open while vm.editor is non-null; dropped content goes through
    // vm.onClipboard.
    vm.editor?.let { PhotoEditorDialog(it, recipient, onClose = { vm.closeEditor() }, onSend = { if (parentEnabled && busy == 0) vm.sendEditor() }, onPickMore = { if (parentEnabled && busy == 0) pickPhotosMore() }, onDropped = { if (parentEnabled && busy == 0) vm.onClipboard(it) }) }
    // Shown while the view model holds clipboard files. Removing and cancelling call the view
    // model without the enabled check; adding and confirming keep it.
    if (vm.clipboardFiles.isNotEmpty()) {
        ClipboardAttachmentDialog(vm.clipboardFiles, recipient, enabled && busy == 0, { if (parentEnabled && busy == 0) vm.onClipboard(it) }, vm::removeClipboardFile, vm::cancelClipboardFiles, { if (parentEnabled && busy == 0) vm.confirmClipboardFiles() })
    }
    // Choosing the gallery closes the camera and opens the same media picker the sheet uses.
    if (cameraOpen && enabled) CameraDialog(onClose = { cameraOpen = false }, onAccepted = { f -> cameraOpen = false; vm.onCaptured(f) }, onGallery = { cameraOpen = false; if (parentEnabled && busy == 0) pickMedia() })
    // Shown for as long as videoProgress is non-null.
    videoProgress?.let { PrepareVideoDialog(it, onCancel = vm::cancelVideo) }
    // Sending stays disabled while a video is still being prepared, that is, while videoProgress
    // is non-null.
    vm.videoPreview?.let { preview -> VideoConfirmDialog(preview.file, recipient, enabled && busy == 0 && videoProgress == null, cancel = vm::cancelVideoPreview, send = { if (parentEnabled && busy == 0) vm.sendVideoPreview() }) }
    // Both size errors share ExplainDialog, and closing either one calls vm.dismissDialog.
    when (val problem = dialog) { null -> Unit; is AttachDialog.VideoTooHeavy -> ExplainDialog("Видео слишком большое", MediaTexts.videoTooHeavy(problem.bytes), vm::dismissDialog); is AttachDialog.FileTooBig -> ExplainDialog("Файл слишком большой", MediaTexts.fileTooBig(problem.bytes), vm::dismissDialog) }
}
/**
 * The empty onDismissRequest and the DialogProperties block back press and outside taps, so Cancel
 * is the only way out.
 */
@Composable private fun PrepareVideoDialog(progress: Int, onCancel: () -> Unit) = AlertDialog({}, confirmButton = { TextButton(onCancel) { Text("Отменить") } }, title = { Text("Готовим видео") }, text = { Column {
    Text("Делаем ролик легче, чтобы он ушёл даже при слабом интернете. Это займёт немного времени.")
    Spacer(Modifier.height(18.dp))
    // A positive percent gives a determinate bar: 45 becomes 0.45, and 150 is clamped to 1.0. A
    // value of zero or below shows an indeterminate bar.
    if (progress > 0) LinearProgressIndicator({ (progress / 100f).coerceIn(0f, 1f) }, Modifier.fillMaxWidth().height(8.dp)) else LinearProgressIndicator(Modifier.fillMaxWidth().height(8.dp))
    Spacer(Modifier.height(8.dp)); Text(RuFormats.videoPreparePercent(progress.toDouble()), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
} }, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false))
/**
 * Tapping outside and pressing the button both call the same onDismiss.
 */
@Composable private fun ExplainDialog(title: String, text: String, onDismiss: () -> Unit) = AlertDialog(onDismiss, confirmButton = { TextButton(onDismiss) { Text("Понятно") } }, title = { Text(title) }, text = { Text(text) })
