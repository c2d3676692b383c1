/*
 * Two modal dialogs for the call screen: one picks the microphone, speaker and camera, and the
 * other picks a screen or window to share. CallDevicesDialog only draws the DevicesUi snapshot it
 * is given and reports each click through a callback, where null means the system default. The
 * radio marks move only after the caller updates that state. ScreenSourceDialog splits the sources
 * into screens and windows and hands the clicked source to onChoose. Both dialogs use the same
 * layout: a title, a scrolling body and a button row aligned to the end.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import ru.garsario.garsario.core.calls.devices.MediaDeviceInfo
import ru.garsario.garsario.core.calls.engine.RtcScreenSource
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Диалог выбора **микрофона, динамика и камеры**.
 *
 * У каждой секции есть радио-кнопка «как в Windows» (`id == null`);
 * для камеры эта строка подписана «первая подключённая».
 */
@Composable
fun CallDevicesDialog(
    state: DevicesUi,
    cameraOn: Boolean,
    onMicrophone: (String?) -> Unit,
    onSpeaker: (String?) -> Unit,
    onCamera: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // A tap outside the dialog or the back action calls the same onDismiss as the «Готово» button.
    // Choices are applied at once through the callbacks, so there is no separate confirm step.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.widthIn(min = 380.dp, max = 520.dp),
            shape = RoundedCornerShape(20.dp),
            tonalElevation = 6.dp,
        ) {
            Column(modifier = Modifier.padding(vertical = 18.dp)) {
                Text(
                    "Микрофон, динамик и камера",
                    modifier = Modifier.padding(horizontal = 22.dp),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // weight(1f, fill = false) lets the scrolling list shrink when the three sections
                // are taller than the dialog, which keeps the button row on screen. It does not
                // stretch the list when the content is short.
                Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(top = 8.dp)) {
                    // The order of these checks matters: a state that is not yet loaded shows the
                    // reading hint even if failed is also set.
                    when {
                        !state.loaded -> Hint("Читаем список устройств…")
                        state.failed ->
                            Hint("Windows не отдала список устройств. Проверьте, подключены ли они.")
                        else -> {
                            DeviceSection(
                                icon = XionIcons.mic,
                                title = "Микрофон",
                                devices = state.microphones,
                                selectedId = state.selected.microphoneId,
                                onChoose = onMicrophone,
                            )
                            DeviceSection(
                                icon = XionIcons.volumeUp,
                                title = "Динамик",
                                devices = state.speakers,
                                selectedId = state.selected.speakerId,
                                onChoose = onSpeaker,
                            )
                            // The camera list can be chosen even while video is off. Only the
                            // title changes, and the choice still goes to onCamera.
                            DeviceSection(
                                icon = XionIcons.videocam,
                                title = if (cameraOn) "Камера" else "Камера (включится кнопкой «Видео»)",
                                devices = state.cameras,
                                selectedId = state.selected.cameraId,
                                onChoose = onCamera,
                                defaultLabel = "Первая подключённая",
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = onDismiss) { Text("Готово") }
                }
            }
        }
    }
}

/**
 * Shared grey message line used for the loading, failure and empty-section texts.
 */
@Composable
private fun Hint(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 22.dp, vertical = 16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Draws one device group: a header with an icon, a default row whose id is null, then one radio
 * row per device. If selectedId is "x" and no device has that id, current becomes null and the
 * default row is highlighted. onChoose is not called in that case, so the stored id stays "x"
 * until the user clicks a row.
 */
@Composable
private fun DeviceSection(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    devices: List<MediaDeviceInfo>,
    selectedId: String?,
    onChoose: (String?) -> Unit,
    /** Подпись строки «как в Windows» (null id). */
    defaultLabel: String = "Как в Windows",
) {
    // Битый/пропавший id не «залипает»: подсвечиваем фактический дефолт.
    val current = selectedId?.takeIf { id -> devices.any { it.id == id } }
    Row(
        modifier = Modifier.padding(start = 22.dp, top = 14.dp, end = 22.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        Text(
            title,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
    // With no devices the section shows only the hint and has no default row, so null cannot be
    // picked from an empty section.
    if (devices.isEmpty()) {
        Hint("Не подключено")
    } else {
        // The default row is selected exactly when current is null, so at most one row in the
        // section shows as selected.
        DeviceRow(defaultLabel, selected = current == null) { onChoose(null) }
        devices.forEach { d ->
            DeviceRow(d.name, selected = current == d.id) { onChoose(d.id) }
        }
    }
    // A divider follows every section, including the last one before the button row.
    HorizontalDivider(Modifier.padding(top = 8.dp))
}

@Composable
private fun DeviceRow(
    name: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // selectable on the whole row makes the full width clickable and gives it radio-button
    // semantics for accessibility. heightIn keeps each row at least 44dp tall.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).selectable(
                    selected = selected,
                    role = Role.RadioButton,
                    onClick = onClick,
                ).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null, so the row's selectable handles every click and the radio button is
        // only a visual mark.
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(8.dp))
        // Long device names wrap to two lines and are then cut with an ellipsis.
        Text(name, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Диалог выбора источника демонстрации экрана: экраны и окна.
 * Превью (миниатюры) не рисуем — только иконка + имя.
 */
@Composable
fun ScreenSourceDialog(
    sources: List<RtcScreenSource>,
    onChoose: (RtcScreenSource) -> Unit,
    onDismiss: () -> Unit,
) {
    // A source whose window flag is false goes in the screens list, and one whose flag is true
    // goes in the windows list. Each source lands in exactly one list and keeps its original
    // order.
    val screens = sources.filter { !it.window }
    val windows = sources.filter { it.window }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.widthIn(min = 380.dp, max = 560.dp),
            shape = RoundedCornerShape(20.dp),
            tonalElevation = 6.dp,
        ) {
            Column(modifier = Modifier.padding(vertical = 18.dp)) {
                Text(
                    "Что показать собеседникам",
                    modifier = Modifier.padding(horizontal = 22.dp),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Собеседники увидят это вместо камеры. Остановить — кнопкой «Остановить показ».",
                    modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // If sources is empty, neither header nor any row is drawn, and only the text and
                // the cancel button remain.
                Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                    if (screens.isNotEmpty()) {
                        SourceHeader("Весь экран")
                    }
                    // With two screens the labels are «Экран 1» and «Экран 2». With one screen its
                    // label repeats the header «Весь экран».
                    screens.forEachIndexed { index, s ->
                        val label = if (screens.size > 1) "Экран ${index + 1}" else "Весь экран"
                        SourceRow(XionIcons.gridView, label) { onChoose(s) }
                    }
                    if (windows.isNotEmpty()) {
                        SourceHeader("Окно")
                    }
                    // Window rows show the source title unchanged, cut to one line.
                    windows.forEach { w ->
                        SourceRow(XionIcons.descriptionOutlined, w.title) { onChoose(w) }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel only closes the dialog, and onChoose is not called.
                    TextButton(onClick = onDismiss) { Text("Отмена") }
                }
            }
        }
    }
}

@Composable
private fun SourceHeader(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 22.dp, top = 14.dp, end = 22.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A one-tap row: selected is fixed at false and the role is Button, so it starts the choice rather
 * than showing a state.
 */
@Composable
private fun SourceRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(
                    selected = false,
                    role = Role.Button,
                    onClick = onClick,
                ).padding(horizontal = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        // Titles are limited to one line, unlike device names, which can take two.
        Text(title, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
    }
}
