package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import java.io.File
import kotlin.math.roundToInt
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.ui.motion.Icon

// Places the wheel horizontally centred on the given point, with its top edge at the point.
private fun Density.centerOffset(center: Offset, geometry: CallWheelGeometry): IntOffset =
    IntOffset(
        x = (center.x - geometry.diameter / 2f).roundToInt(),
        y = center.y.roundToInt(),
    )

// Menu items of the call wheel: actions 0..4 on the main page, 5 and 6 on the submenu page.
@Composable
private fun ColumnScope.CallWheelMenuItems(
    submenu: MutableState<Boolean>,
    available: Boolean,
    engine: CallEngine,
    call: State<*>,
    expanded: MutableState<Boolean>,
    selected: MutableState<Int?>,
    gesture: MutableState<Boolean>,
    devicesOpen: MutableState<Boolean>,
    capture: suspend () -> File,
    captureVm: CallCaptureViewModel,
    snapshotContext: CallCaptureContext,
    labels: List<String>,
    icons: List<ImageVector>,
) {
    // Items are chosen by action index, not list position, so labels and icons must hold entries
    // up to index 6 for the submenu page to render.
    val indexes = if (submenu.value) listOf(5, 6) else (0..4).toList()
    indexes.forEach { index ->
        val enabled = isCallActionEnabled(available, capture, snapshotContext, index)
        // The click lambda is kept across recompositions and rebuilt only when one of these keys
        // changes; index is a key so each item keeps its own action. The enabled state is
        // recomputed on every composition instead.
        val onClick = remember(
            available,
            engine,
            call,
            expanded,
            submenu,
            selected,
            gesture,
            devicesOpen,
            capture,
            captureVm,
            index,
        ) {
            {
                runCallAction(
                    available,
                    engine,
                    capture,
                    call,
                    expanded,
                    submenu,
                    selected,
                    gesture,
                    devicesOpen,
                    captureVm,
                    index,
                )
            }
        }
        // labels[index] and icons[index] use the action index.
        DropdownMenuItem(
            text = { Text(labels[index]) },
            onClick = onClick,
            leadingIcon = { Icon(imageVector = icons[index], contentDescription = null) },
            enabled = enabled,
        )
    }
}
