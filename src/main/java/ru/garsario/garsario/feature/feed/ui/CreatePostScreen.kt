/*
 * Builds the screen for writing a new feed post from the state of a CreatePostViewModel. The
 * screen reads state.form and state.families, sends text edits and audience choices to the view
 * model's callbacks, and publishes through vm::submit in the top bar. Two effects connect
 * view-model output to the UI: messages go to the snackbar, and form.done triggers onDone. While
 * form.saving is true, the inputs are disabled and the publish button shows a spinner. The photo
 * row and its picker call vm.addPhotos and vm.removePhoto, but the row is composed only when
 * FEED_PHOTOS_ENABLED is true.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import java.io.File
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.feature.settings.ui.TooltipIconButton
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FilterChip
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.OutlinedButton
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.motion.TextField
import ru.garsario.garsario.ui.platform.PickKind
import ru.garsario.garsario.ui.platform.rememberFilePicker

// Создание поста: пока только текст, блок фото выключен флагом.
private const val FEED_PHOTOS_ENABLED = false

/**
 * The screen owns no form data. Every field shown comes from vm.state, and every change goes back
 * through a vm method, so the screen redraws only when the view model emits a new state.
 */
@Suppress("FunctionName")
@Composable
fun CreatePostScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    vm: CreatePostViewModel = xionViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the screen's lifecycle is below STARTED,
    // so state may lag until the screen is visible again.
    val state by vm.state.collectAsStateWithLifecycle()
    val form = state.form
    val snackbar = remember { SnackbarHostState() }
    val focus = remember { FocusRequester() }
    // The picker is created on every composition, whatever the flag's value. It allows several
    // images at once and passes the whole selection to vm.addPhotos in a single call.
    val pick = rememberFilePicker(
        title = "Фото для записи",
        kind = PickKind.Images,
        multiple = true,
    ) { vm.addPhotos(it) }

    // This effect is keyed on vm, so it restarts only if a different view model is passed. Each
    // emitted message waits while the previous snackbar is showing, so messages appear in order.
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(it) } }
    // The effect reruns whenever form.done changes and calls onDone only when done becomes true. A
    // state that stays true does not call onDone again within the same composition.
    LaunchedEffect(form.done) { if (form.done) onDone() }
    // This runs once on first composition. runCatching absorbs the IllegalStateException that
    // requestFocus throws if the FocusRequester is not yet attached to the text field.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // consumeWindowInsets(inner) comes before imePadding, so the keyboard padding is not added on
    // top of the insets the Scaffold already applied.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Новый пост") },
                navigationIcon = { TooltipIconButton(XionIcons.ArrowBack, "Назад", onClick = onBack) },
                actions = {
                    TextButton(
                        onClick = vm::submit,
                        enabled = form.canSubmit,
                    ) {
                        // The button stays enabled or disabled according to form.canSubmit alone.
                        // Saving only swaps its label for an 18 dp spinner.
                        if (form.saving) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text("Опубликовать")
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .consumeWindowInsets(inner)
                .imePadding()
                .padding(16.dp),
            // Плоский холст записи: аудитория — тонкие capsules, текст занимает
            // остаток места, без рамок и фона.
        ) {
            // Аудитория — только если список семей загружен.
            state.families?.let { families ->
                AudienceChips(
                    families = families.map { it.id to it.name },
                    selected = form.familyId,
                    enabled = !form.saving,
                    onSelect = vm::onFamily,
                )
                // The spacer sits inside the let block, so the 12 dp gap disappears together with
                // the chips while families is null.
                Spacer(Modifier.height(12.dp))
            }

            // weight(1f) lets the field take whatever column height is left after the chips and
            // progress. The FocusRequester links it to the focus effect above. Transparent
            // container and indicator colours in every state remove the frame and background.
            TextField(
                value = form.text,
                onValueChange = vm::onText,
                modifier = Modifier.fillMaxWidth().weight(1f).focusRequester(focus),
                placeholder = { Text("Что нового?") },
                enabled = !form.saving,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                ),
                textStyle = MaterialTheme.typography.bodyLarge,
            )

            // When form.progress is non-null, its text is shown under an indeterminate bar. When
            // it is null, both the bar and its spacing are left out.
            form.progress?.let { progress ->
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Spacer(Modifier.height(6.dp))
                Text(
                    progress,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
            }

            // The same !form.saving rule disables the photo row, as it does the text field and the
            // chips.
            if (FEED_PHOTOS_ENABLED) {
                PhotosPicker(
                    photos = form.photos,
                    enabled = !form.saving,
                    canAdd = form.canAddPhoto,
                    onAdd = { pick() },
                    onRemove = vm::removePhoto,
                )
            }
        }
    }
}

@Composable
/** Выбор аудитории: «Все» и семьи в перенос по строкам; выбранная отмечена. */
private fun AudienceChips(
    families: List<Pair<String, String>>,
    selected: String?,
    enabled: Boolean,
    onSelect: (familyId: String?) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null selection means the whole audience. The «Все» chip is the selected one exactly
        // when form.familyId is null, and tapping it sends null back.
        FilterChip(selected == null, onClick = { onSelect(null) }, label = { Text("Все") }, enabled = enabled)
        // Each pair is (id, name). A chip counts as selected by comparing its id with selected, so
        // two families with the same id would both show as selected.
        families.forEach { (id, name) ->
            FilterChip(selected == id, onClick = { onSelect(id) }, label = { Text(name) }, enabled = enabled)
        }
    }
}

@Composable
private fun PhotosPicker(
    photos: List<File>,
    enabled: Boolean,
    canAdd: Boolean,
    onAdd: () -> Unit,
    onRemove: (File) -> Unit,
) {
    // When the list is empty, the thumbnail row and its 8 dp spacer are skipped, and only the add
    // button remains.
    if (photos.isNotEmpty()) {
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are keyed by the file's path string. LazyRow requires unique keys, so the same
            // file appearing twice in photos would throw.
            items(photos, key = { it.toString() }) { photo ->
                PhotoItem(photo = photo, onRemove = onRemove, enabled = enabled)
            }
        }
        Spacer(Modifier.height(8.dp))
    }
    // Adding needs both conditions: the form is not saving, and the view model reports
    // form.canAddPhoto.
    OutlinedButton(onClick = onAdd, enabled = enabled && canAdd) {
        Icon(XionIcons.PhotoLibraryOutlined, null)
        Spacer(Modifier.width(8.dp))
        // The label depends only on whether the list is empty. For example, with zero photos it
        // reads «Добавить фото», and with one or more it reads «Добавить ещё фото».
        Text(if (photos.isEmpty()) "Добавить фото" else "Добавить ещё фото")
    }
}

/** Миниатюра выбранного фото с кнопкой «Убрать». */
@Composable
private fun PhotoItem(photo: File, onRemove: (File) -> Unit, enabled: Boolean) {
    // TopEnd alignment places the remove button over the top-right corner of the 96 dp square
    // thumbnail.
    Box(Modifier.size(96.dp), contentAlignment = Alignment.TopEnd) {
        // ContentScale.Crop fills the square and cuts off whatever overflows, so images of any
        // aspect ratio produce thumbnails of the same size.
        AsyncImage(photo, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        IconButton(
            onClick = { onRemove(photo) },
            enabled = enabled,
            content = ComposableSingletonsCreatePostScreenKt.`lambda$182820959`,
        )
    }
}
