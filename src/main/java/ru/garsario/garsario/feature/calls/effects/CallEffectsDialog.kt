/*
 * Shows a dialog for choosing a camera background or mask during a call, with a live preview of
 * the local camera while video is flowing. Tile lists are built once from the catalog, then
 * filtered by the search text and grouped into sections. Each tile click goes to the shared
 * settings object, and the dialog redraws from that object's selection, pinned and status flows.
 * The dialog itself holds only the active tab and the search query, and EffectCard draws each tile
 * with a thumbnail that loads asynchronously.
 */
package ru.garsario.garsario.feature.calls.effects

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import ru.garsario.garsario.core.calls.effects.CallBackgroundMaskCatalog
import ru.garsario.garsario.core.calls.effects.CallEffectsSettings
import ru.garsario.garsario.core.calls.effects.CameraEffectStatus
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.feature.calls.screen.callGlass
import ru.garsario.garsario.feature.calls.screen.CallVideo

/**
 * Background tiles keep the catalog asset path so their thumbnails can be drawn from it. This list
 * is built once, when the file is first loaded.
 */
private val backgrounds: List<EffectTile> =
    CallBackgroundMaskCatalog.backgrounds.map { EffectTile(it.id, it.title, it.category, it.assetPath) }

/**
 * Mask tiles are built without a path argument.
 */
private val effects: List<EffectTile> =
    CallBackgroundMaskCatalog.masks.map { EffectTile(it.id, it.title, it.category) }

@Composable
fun CallEffectsDialog(
    call: CallEngineState,
    onDismiss: () -> Unit,
    settings: CallEffectsSettings = CallEffectsSettings.shared,
) {
    // Each flow is collected as state, so any change in the settings recomposes the dialog.
    val choice by settings.selection.collectAsState()
    val pinned by settings.pinned.collectAsState()
    val status by settings.status.collectAsState()
    var showBackgrounds by remember { mutableStateOf(true) }
    var query by remember { mutableStateOf("") }
    // Recomputed only when the tab or the query changes. For example, the query " Blur " is
    // trimmed to "Blur" and matched case-insensitively against the title or the category. The
    // "none" tile is always grouped under "Основные". groupBy keeps keys in first-seen order, so
    // sections follow catalog order.
    val sections = remember(showBackgrounds, query) {
        (if (showBackgrounds) backgrounds else effects)
            .filter {
                it.title.contains(query.trim(), true) ||
                    it.category.contains(query.trim(), true)
            }
            .groupBy { if (it.id == "none") "Основные" else it.category }
    }
    // On the backgrounds tab this is the chosen background id, and otherwise the chosen mask id.
    // It is compared with tile ids to highlight the selected tile.
    val selected = if (showBackgrounds) choice.backgroundId else choice.effectId
    // The track is used only while local video is actually live and the call is not held,
    // switching or screen sharing. In every other case preview is null and a text message takes
    // its place.
    val preview =
        call.localVideoTrack.takeIf {
            call.hasLocalVideo && !call.cameraOff && !call.screenSharing &&
                !call.onHold && !call.heldByPeer && !call.switchingCall
        }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.widthIn(max = 670.dp).heightIn(max = 690.dp).fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            BoxWithConstraints(Modifier.padding(16.dp)) {
                // When the available height is under 560dp, the preview shrinks from 130dp to 70dp
                // so the grid keeps room.
                val compact = maxHeight < 560.dp
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Эффекты камеры",
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.titleLarge,
                        )
                        TextButton(onClick = onDismiss) { Text("Закрыть") }
                    }
                    if (preview != null) {
                        Box(
                            Modifier.fillMaxWidth().height(if (compact) 70.dp else 130.dp).clip(RoundedCornerShape(16.dp)).callGlass(true),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Video is shown when effects are off or their processing is active.
                            // Otherwise a status text says the effect is unavailable or still
                            // being prepared.
                            if (choice.off || status == CameraEffectStatus.Active)
                                // Recreate the video view whenever the chosen effect changes
                                key(choice) { CallVideo(preview, true, false, Modifier.fillMaxSize(), true) }
                            else
                                Text(if (status == CameraEffectStatus.Unavailable) "Эффект недоступен" else "Подготовка эффекта…", color = Color.White)
                        }
                    } else {
                        // Screen sharing is checked first, then hold. Every other reason for
                        // having no preview, including a camera that is off, no local video or a
                        // call switch, falls to the last message.
                        Text(
                            when {
                                call.screenSharing ->
                                    "Эффекты применяются к камере после завершения показа экрана."
                                call.onHold || call.heldByPeer ->
                                    "Эффекты возобновятся вместе с видео."
                                else ->
                                    "Эффекты применятся, когда вы включите камеру."
                            },
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Changing the tab clears the query, so a filter typed on one tab does not
                        // hide tiles on the other.
                        FilterChip(showBackgrounds, { showBackgrounds = true; query = "" }, { Text("Фоны") })
                        FilterChip(!showBackgrounds, { showBackgrounds = false; query = "" }, { Text("Эффекты") })
                    }
                    OutlinedTextField(
                        value = query, onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(), singleLine = true,
                        label = { Text("Поиск") },
                    )

                    // The message is drawn above the grid; the grid is still composed, just with
                    // no items.
                    if (sections.isEmpty()) Text("Ничего не найдено", Modifier.padding(vertical = 8.dp))
                    // A separate grid per tab, so switching tabs starts from a fresh scroll position
                    key(showBackgrounds) {
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(112.dp),
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Each section adds a header that spans the full row, followed by its
                            // tiles. The "section/" prefix keeps header keys apart from tile ids.
                            sections.forEach { (category, tiles) ->
                                item(key = "section/$category", span = { GridItemSpan(maxLineSpan) }) {
                                    Text(category, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.titleSmall)
                                }
                                // Only a background tile is marked pinned, and the "none" id never is.
                                items(tiles, key = { it.id }) { tile -> EffectCard(tile, showBackgrounds, tile.id == selected, showBackgrounds && tile.id == pinned && pinned != "none") {
                                    // The tab decides whether the click changes the background or
                                    // the mask.
                                    if (showBackgrounds) settings.selectBackground(tile.id) else settings.selectEffect(tile.id)
                                } }
                            }
                        }
                    }

                    // Shown only on the backgrounds tab and disabled while "none" is chosen. The
                    // label reads as unpin only when the current background is the pinned one.
                    if (showBackgrounds) TextButton(
                        onClick = { settings.togglePin() },
                        enabled = choice.backgroundId != "none",
                    ) { Text(if (pinned == choice.backgroundId && pinned != "none") "Открепить фон" else "Закрепить фон") }
                    // Enabled while any effect is on or a background is still pinned, so clearing
                    // can also drop a pin.
                    TextButton({ settings.clear() }, enabled = !choice.off || pinned != "none") { Text("Убрать эффект") }
                }
            }
        }
    }
}

/**
 * Draws one selectable tile with a radio-button role. Its pinned state is both announced through
 * stateDescription and shown as a small label.
 */
@Composable
private fun EffectCard(
    tile: EffectTile,
    background: Boolean,
    selected: Boolean,
    pinned: Boolean,
    onClick: () -> Unit,
) {
    // Starts as null and reloads whenever the tile id or its kind changes. Until a bitmap arrives,
    // the fixed 72dp box stays empty, so the card height does not jump.
    val image by produceState<ImageBitmap?>(null, tile.id, background) {
        value = EffectThumbnails.get(tile.id, tile.path, background)
    }
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(12.dp)
    // Clipping comes before the background and selectable modifiers, so both the fill and the
    // click ripple follow the rounded corners.
    Column(
        Modifier.clip(shape)
            .background(if (selected) colors.primaryContainer else colors.surfaceVariant)
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.RadioButton,
            )
            .semantics { if (pinned) stateDescription = "Закреплён по умолчанию" },
    ) {
        Box(Modifier.height(72.dp).fillMaxWidth()) {
            image?.let {
                Image(
                    bitmap = it, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                )
            }
        }
        Text(
            tile.title,
            Modifier.padding(6.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        // This is the visible counterpart of the semantics state description set above.
        if (pinned) Text(
            "Закреплён", Modifier.padding(start = 6.dp, bottom = 6.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
