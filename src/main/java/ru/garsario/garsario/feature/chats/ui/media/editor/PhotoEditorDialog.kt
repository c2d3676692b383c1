/*
 * Shows the pre-send photo editor as a full-screen dialog driven by a PhotoEditorSession. The
 * session owns the photos, their edits and captions, the cached previews and thumbnails, and the
 * HD flag. The dialog keeps only per-screen state such as the open tool, the text draft, the brush
 * and the filter strip, and it sends every change to a photo through session.edit or
 * session.update. Previews and thumbnails are decoded on the IO dispatcher into the session's
 * caches. The top bar opens tools, and the bottom bar switches, removes and captions photos and
 * sends them.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import ru.garsario.garsario.ui.MediaDialog
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.platform.Dropped
import ru.garsario.garsario.ui.platform.FilePicker
import ru.garsario.garsario.ui.platform.acceptDrops
import ru.garsario.garsario.ui.platform.rememberDropHover

/**
 * The editor for one photo to publish (a status): [publishLabel] names where it goes, [onRetake]
 * picks another photo in its place; drops are not taken.
 */
@Composable
fun PhotoEditorDialog(
    session: PhotoEditorSession,
    publishLabel: String,
    onCancel: () -> Unit,
    onPublish: () -> Unit,
    onRetake: () -> Unit,
) = PhotoEditorDialog(session, publishLabel, onClose = onCancel, onSend = onPublish, onPickMore = onRetake, onDropped = {})

/** Long side of the preview the editor draws on. */
private const val PREVIEW_SIDE = 2048

/** Long side of a thumbnail of the strip. */
private const val THUMB_SIDE = 160

/**
 * The photo editor before sending: the photos of [session] one at a time on a stage with drawing,
 * text and emoji stickers, crop and rotation, filters and a caption; a strip of all the photos,
 * the HD choice and sending. Back and Esc step out of a tool first and ask before throwing edits
 * away.
 */
@Composable
fun PhotoEditorDialog(
    session: PhotoEditorSession,
    recipient: String?,
    onClose: () -> Unit,
    onSend: () -> Unit,
    onPickMore: () -> Unit,
    onDropped: (Dropped) -> Unit,
) {
    // When the session has no current photo, nothing is composed, not even the dialog.
    val photo = session.current ?: return
    // These states are remembered without a key, so the open tool, the text draft, the filter
    // strip and the brush stay as they are when another photo is selected.
    val tool = remember { mutableStateOf(Tool.None) }
    val textDraft = remember { mutableStateOf<StickerOverlay?>(null) }
    val filtersOpen = remember { mutableStateOf(false) }
    val askDiscard = remember { mutableStateOf(false) }
    val draggingSticker = remember { mutableStateOf(false) }
    val brush = remember { mutableStateOf(BrushStyle(PALETTE[2], BRUSH_WIDTHS[1])) }
    // Keyed by photo id, so switching photos gives a fresh StageState and drops the failed-preview
    // flag of the previous photo.
    val stage = remember(photo.id) { StageState() }
    val previewFailed = remember(photo.id) { mutableStateOf(false) }
    val keys = remember { FocusRequester() }
    val saving = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<String?>(null) }
    val hover = rememberDropHover()
    val scope = rememberCoroutineScope()
    // Both helpers are rebuilt on each recomposition around the current photo and states.
    val back = PhotoEditorBackAction(session, onClose, askDiscard, tool, textDraft, filtersOpen)
    val edit = PhotoEditorEditCallback(session, photo)

    // The preview of the shown photo and the thumbnails are decoded off the UI thread, once.
    LaunchedEffect(photo.id, previewFailed.value) {
        // The preview is decoded once per photo and kept in session.previews. A null result marks
        // a failure, and the retry button clears previewFailed, which restarts this effect for
        // another attempt.
        if (!previewFailed.value && session.previews[photo.id] == null) {
            withContext(Dispatchers.IO) { PhotoBaker.decodeUpright(photo.source, PREVIEW_SIDE) }
                ?.let { session.previews[photo.id] = it } ?: run { previewFailed.value = true }
        }
    }
    // The effect is keyed on the list of ids, so adding or removing photos runs it again. Only
    // photos without a thumbnail are decoded, one after another, and a photo whose decode returns
    // null stays without one until the list changes.
    LaunchedEffect(session.photos.map { it.id }) {
        session.photos.filter { session.thumbs[it.id] == null }.forEach { p ->
            withContext(Dispatchers.IO) { PhotoBaker.decodeUpright(p.source, THUMB_SIDE) }?.let { session.thumbs[p.id] = it }
        }
    }
    LaunchedEffect(toast.value) {
        // Setting a different message changes the key, which restarts the effect and its 2-second
        // timer.
        if (toast.value != null) { delay(2_000); toast.value = null }
    }
    LaunchedEffect(tool.value, textDraft.value) {
        // Whenever both the tool and the draft are cleared, focus is requested for the editor box
        // again.
        if (tool.value == Tool.None && textDraft.value == null) dropFocusAction(keys)
    }

    // The dismiss request uses the same back action as the back button, so it also unwinds open
    // tools and may ask before closing. The platform default width is turned off so the dialog can
    // fill the window.
    MediaDialog(onDismissRequest = back, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The key handler is a preview handler, so it sees key events before a focused child such
        // as a text field does.
        Box(
            Modifier.fillMaxSize().background(Color.Black)
                .acceptDrops(hover, onDropped)
                .focusRequester(keys).focusable()
                .onPreviewKeyEvent(PhotoEditorKeyHandler(onSend, session, onClose, askDiscard, tool, textDraft, filtersOpen, draggingSticker)),
        ) {
            val bitmap = session.previews[photo.id]
            when {
                // When the decode fails, the bottom bar stays on screen, so the user can still
                // switch to, remove or send the other photos.
                bitmap == null && previewFailed.value -> Column(Modifier.fillMaxSize()) {
                    Column(Modifier.weight(1f).fillMaxWidth(), Arrangement.Center, Alignment.CenterHorizontally) {
                        Text("Не удалось открыть фото", color = Color.White)
                        TextButton({ previewFailed.value = false }) { Text("Повторить") }
                    }
                    BottomBar(session, photo, onPickMore, onSend)
                }
                // While the preview is still decoding, only a spinner is shown and neither bar is
                // drawn.
                bitmap == null -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
                // Crop takes over the whole dialog. Done writes the new geometry into the photo's
                // edits, and cancel only leaves the tool.
                tool.value == Tool.Crop -> CropScreen(
                    bitmap, photo.edits,
                    onDone = { g -> edit { it.copy(geometry = g) }; tool.value = Tool.None },
                    onCancel = { tool.value = Tool.None },
                )
                else -> Column(Modifier.fillMaxSize()) {
                    // saving is set before the coroutine starts, so TopBar already ignores a
                    // second tap.
                    TopBar(recipient, back, tool, textDraft, filtersOpen, saving, edit, onSave = {
                        saving.value = true
                        scope.launch { saveAndReport(photo, saving, toast) }
                    })
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        // hiddenId keeps the stage from drawing the sticker that TextTool is
                        // currently editing.
                        PhotoStage(
                            bitmap = bitmap,
                            edits = photo.edits,
                            stage = stage,
                            mode = when {
                                // Draw lets the stage take strokes, any other tool or an open text
                                // draft locks it, and otherwise the stage stays in view mode.
                                tool.value == Tool.Draw -> StageMode.Draw
                                tool.value != Tool.None || textDraft.value != null -> StageMode.Locked
                                else -> StageMode.View
                            },
                            brush = brush.value,
                            hiddenId = textDraft.value?.id,
                            onEdits = edit,
                            onTap = { filtersOpen.value = false },
                            onSwipeUp = { filtersOpen.value = true },
                            onSwipeDown = { filtersOpen.value = false },
                            onEditText = { textDraft.value = it; tool.value = Tool.Text },
                            onStickerDrag = { draggingSticker.value = it },
                        )
                        // canUndo is true only while a stroke exists. Undo removes the last
                        // StrokeOverlay in the list and leaves text and emoji overlays in place;
                        // last { } throws NoSuchElementException when no stroke matches.
                        if (tool.value == Tool.Draw) DrawTools(
                            brush.value,
                            canUndo = photo.edits.overlays.any { it is StrokeOverlay },
                            onBrush = { brush.value = it },
                            onUndo = { edit { e -> e.copy(overlays = e.overlays - e.overlays.last { it is StrokeOverlay }) } },
                            onDone = { tool.value = Tool.None },
                        )
                        // Confirming removes any overlay with the draft's id and appends the
                        // draft, so editing an existing sticker replaces it and blank text deletes
                        // it. Cancelling drops the draft and leaves the overlays as they were.
                        textDraft.value?.let { draft ->
                            TextTool(draft, onDone = { done ->
                                textDraft.value = null
                                tool.value = Tool.None
                                edit { e ->
                                    val rest = e.overlays.filterNot { it.id == done.id }
                                    e.copy(overlays = if (done.text.isBlank()) rest else rest + done)
                                }
                            }, onCancel = { textDraft.value = null; tool.value = Tool.None })
                        }
                        // A picked emoji becomes a sticker at the point stage.centerSource
                        // returns, or at (0.5, 0.5) when that is null. Like text stickers, it
                        // takes its id from System.nanoTime().
                        if (tool.value == Tool.Emoji) EmojiTool(
                            onPick = { emoji ->
                                tool.value = Tool.None
                                val center = stage.centerSource(bitmap, photo.edits.geometry) ?: NPoint(0.5f, 0.5f)
                                edit { e -> e.copy(overlays = e.overlays + StickerOverlay(System.nanoTime(), emoji, PALETTE[0], center, 0.2f, emoji = true)) }
                            },
                            onClose = { tool.value = Tool.None },
                            modifier = Modifier.align(Alignment.BottomCenter),
                        )
                        // The toast sits over the top of the stage until the toast effect clears
                        // it.
                        toast.value?.let {
                            Text(it, Modifier.align(Alignment.TopCenter).padding(12.dp).background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp)).padding(8.dp), color = Color.White)
                        }
                    }
                    // The filter strip sits between the stage and the bottom bar, and picking a
                    // filter writes it into the current photo's edits.
                    if (filtersOpen.value) Filters(photo.edits.filter) { f -> edit { it.copy(filter = f) } }
                    BottomBar(session, photo, onPickMore, onSend)
                }
            }
        }
    }
    // This prompt is composed outside MediaDialog. Confirming calls onClose directly without the
    // back checks, and dismissing only hides the prompt.
    if (askDiscard.value) AlertDialog(
        onDismissRequest = { askDiscard.value = false },
        title = { Text("Отменить изменения?") },
        text = { Text("Правки и подписи фото не сохранятся.") },
        confirmButton = { TextButton({ askDiscard.value = false; onClose() }) { Text("Отменить") } },
        dismissButton = { TextButton({ askDiscard.value = false }) { Text("Остаться") } },
    )
}

/**
 * Top row with back, title, tools and save. Draw, emoji and crop only set the tool, and the text
 * button also starts an empty draft at the image centre in PALETTE[0]. Rotate edits the geometry
 * at once, and the filters button toggles the strip.
 */
@Composable
private fun TopBar(
    recipient: String?,
    back: () -> Unit,
    tool: MutableState<Tool>,
    textDraft: MutableState<StickerOverlay?>,
    filtersOpen: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    edit: ((PhotoEdits) -> PhotoEdits) -> Unit,
    onSave: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        RoundButton("Назад", back) { Icon(XionIcons.arrowBack, null, tint = Color.White) }
        // The title names the recipient when one is given, otherwise it is just "Фото".
        Text(recipient?.let { "Фото для $it" } ?: "Фото", Modifier.weight(1f), color = Color.White, maxLines = 1)
        RoundButton("Рисовать", { tool.value = Tool.Draw }) { Icon(XionIcons.modeCommentOutlined, null, tint = Color.White) }
        RoundButton("Добавить текст", {
            tool.value = Tool.Text
            textDraft.value = StickerOverlay(System.nanoTime(), "", PALETTE[0], NPoint(0.5f, 0.5f), 0.12f)
        }) { Text("Aa", color = Color.White) }
        RoundButton("Добавить смайлик", { tool.value = Tool.Emoji }) { Text("☺", color = Color.White) }
        RoundButton("Обрезать", { tool.value = Tool.Crop }) { Icon(XionIcons.fullscreen, null, tint = Color.White) }
        RoundButton("Повернуть", { edit { it.copy(geometry = PhotoGeometry.rotateCcw(it.geometry)) } }) { Icon(XionIcons.refresh, null, tint = Color.White) }
        RoundButton("Фильтры", { filtersOpen.value = !filtersOpen.value }) { Icon(XionIcons.gridView, null, tint = Color.White) }
        // While saving, the button shows a small spinner and taps do nothing.
        RoundButton("Сохранить фото", { if (!saving.value) onSave() }) {
            if (saving.value) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Icon(XionIcons.backupCloudUpload, null, tint = Color.White)
        }
    }
}

/**
 * Filter chips; the selected one takes the theme's primary colour, and a tap passes the filter up
 * even when it is already selected.
 */
@Composable
private fun Filters(selected: PhotoFilter, onPick: (PhotoFilter) -> Unit) {
    LazyRow(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(PhotoFilter.entries.size) { i ->
            val f = PhotoFilter.entries[i]
            Text(
                f.title,
                Modifier.clip(RoundedCornerShape(16.dp))
                    .background(if (f == selected) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.15f))
                    .clickable { onPick(f) }.padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color.White,
            )
        }
    }
}

/**
 * Bottom area: a strip of thumbnails with select and remove, an add button, then the current
 * photo's caption, the HD switch and send.
 */
@Composable
private fun BottomBar(session: PhotoEditorSession, photo: EditorPhoto, onPickMore: () -> Unit, onSend: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Items are keyed by photo id so that item state follows its photo when another photo
            // is removed. The current photo gets a primary border.
            items(session.photos.size, key = { session.photos[it].id }) { i ->
                val p = session.photos[i]
                Box(
                    Modifier.size(56.dp).clip(RoundedCornerShape(6.dp))
                        .then(if (p.id == photo.id) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(6.dp)) else Modifier)
                        .clickable { session.select(p.id) },
                ) {
                    // Until its thumbnail is decoded, a tile shows nothing inside its frame.
                    session.thumbs[p.id]?.let {
                        androidx.compose.foundation.Image(it.toComposeImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    // The remove badge appears only with two or more photos, so this strip cannot
                    // remove the last one.
                    if (session.photos.size > 1) Box(
                        Modifier.align(Alignment.TopEnd).size(20.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.6f))
                            .clickable { session.remove(p.id) },
                        contentAlignment = Alignment.Center,
                    ) { Icon(XionIcons.close, "Убрать фото", Modifier.size(14.dp), Color.White) }
                }
            }
            item { RoundButton("Добавить фото", onPickMore) { Icon(XionIcons.add, null, tint = Color.White) } }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                photo.caption,
                { v -> session.update(photo.id) { it.copy(caption = v) } },
                Modifier.weight(1f),
                placeholder = { Text("Подпись") },
                maxLines = 4,
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White),
            )
            Spacer(Modifier.width(8.dp))
            Text("HD", color = Color.White)
            // HD is a single flag for the whole session, not one per photo.
            Switch(session.hd, onCheckedChange = { session.hd = it })
            Spacer(Modifier.width(8.dp))
            // With three photos the label reads "Отправить (3)".
            Button(onSend) { Text(if (session.photos.size > 1) "Отправить (${session.photos.size})" else "Отправить") }
        }
    }
}

/**
 * Back in the editor: closes the text tool, then any other tool, then the filters; with edits or
 * captions made asks before closing, otherwise closes.
 */
internal fun PhotoEditorDialogBack(
    session: PhotoEditorSession,
    onClose: () -> Unit,
    askDiscard: MutableState<Boolean>,
    tool: MutableState<Tool>,
    textDraft: MutableState<StickerOverlay?>,
    filtersOpen: MutableState<Boolean>,
) {
    // The first matching case wins. With filters open and unsaved edits, the first back closes the
    // filters and the second asks to discard. An open prompt is dismissed before hasChanges is
    // checked, so back does not ask again while it is showing.
    when {
        textDraft.value != null -> { textDraft.value = null; tool.value = Tool.None }
        tool.value != Tool.None -> tool.value = Tool.None
        filtersOpen.value -> filtersOpen.value = false
        askDiscard.value -> askDiscard.value = false
        session.hasChanges -> askDiscard.value = true
        else -> onClose()
    }
}

/** Gives the keyboard back to the editor, so its keys work again after a text field. */
internal fun PhotoEditorDialogDropFocus(keys: FocusRequester) {
    // runCatching swallows any exception from requestFocus, for example when the requester is not
    // attached yet, so the call does nothing in that case.
    runCatching { keys.requestFocus() }
}

/** Applies [edit] to [photo]'s edits in [session]. */
internal fun PhotoEditorDialogEdit(session: PhotoEditorSession, photo: EditorPhoto, edit: (PhotoEdits) -> PhotoEdits) {
    // The session receives only the photo's id together with the transform.
    session.edit(photo.id, edit)
}

/**
 * Saves the photo with its edits as a JPEG where the user picks. Null when the user cancels, else
 * whether the file was written.
 */
internal suspend fun saveToDisk(photo: EditorPhoto): Boolean? {
    // A source named "IMG_1.png" suggests "IMG_1.jpg", and a name with nothing before its
    // extension, such as ".jpg", gives "photo.jpg".
    val name = photo.source.nameWithoutExtension.ifBlank { "photo" } + ".jpg"
    // Null from the picker means the user cancelled, and it is passed on as null rather than
    // false.
    val target = FilePicker.save("Сохранить фото", name) ?: return null
    return withContext(Dispatchers.IO) {
        // Any exception from copying or baking is turned into false.
        runCatching {
            // An unedited .jpg source, in any letter case, is copied byte for byte. Anything else,
            // including a .jpeg file, is re-encoded by PhotoBaker with the edits at HD quality.
            if (photo.edits.isEmpty && photo.source.extension.equals("jpg", true)) {
                photo.source.copyTo(target, overwrite = true).exists()
            } else {
                PhotoBaker.bake(photo.source, photo.edits, target, PhotoQuality.Hd, EncodedImageFormat.JPEG)
            }
        }.getOrDefault(false)
    }
}

