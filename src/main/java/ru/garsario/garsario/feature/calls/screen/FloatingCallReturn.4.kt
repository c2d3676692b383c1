package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import java.io.File
import kotlin.math.roundToInt
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.feature.calls.screen.link.CallLinkReport
import ru.garsario.garsario.feature.calls.screen.link.linkStripSpeech

// State accessors, the close and gesture handlers, the hover and click handlers, the wheel
// offset and the accessibility semantics of the floating call return control. The hit test,
// the item check and the item action are declared with the rest of the control:
// private fun pick(latestPoints: State<List<Offset>>, hitDiameter: State<Float>, at: Offset): Int?
// private fun enabled(available: Boolean, capture: suspend () -> File, snapshotContext: CallCaptureContext, index: Int): Boolean
// private fun action(available, engine, capture, call, expanded, submenu, selected, gesture, devicesOpen, captureVm, index)
private fun MutableFloatState.setYFraction(fraction: Float) {
    value = fraction
}

private fun MutableState<Offset?>.readMoving(): Offset? = value

private fun MutableState<Offset?>.setMoving(offset: Offset?) {
    value = offset
}

private fun MutableState<Int?>.readSelected(): Int? = value

private fun MutableState<Int?>.setSelected(index: Int?) {
    value = index
}

private fun MutableState<Boolean>.readGesture(): Boolean = value

private fun MutableState<Boolean>.setGesture(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readGestureMoved(): Boolean = value

private fun MutableState<Boolean>.setGestureMoved(value: Boolean) {
    this.value = value
}

private fun MutableState<Offset>.readPointer(): Offset = value

private fun MutableState<Offset>.setPointer(offset: Offset) {
    value = offset
}

private fun MutableState<Boolean>.close(
    submenu: MutableState<Boolean>,
    selected: MutableState<Int?>,
    gesture: MutableState<Boolean>,
) {
    // Collapses the wheel and resets the submenu, selection and gesture together, so reopening
    // starts clean.
    this.value = false
    submenu.value = false
    selected.setSelected(null)
    gesture.setGesture(false)
}

/** Reports the wheel as closed when the control leaves the composition. */
private fun DisposableEffectScope.onExpandedDispose(onExpandedChange: (Boolean) -> Unit): DisposableEffectResult = onDispose {
    onExpandedChange(false)
}

private fun selectOnHover(index: Int, gesture: MutableState<Boolean>, selected: MutableState<Int?>, hover: Boolean) {
    if (!gesture.readGesture()) {
        // Leaving an item clears the selection only if that item holds it. Hover is ignored during
        // a held gesture.
        selected.setSelected(if (hover) index else selected.readSelected()?.takeIf { it != index })
    }
}

private fun clickItem(
    index: Int,
    gesture: MutableState<Boolean>,
    available: Boolean,
    engine: CallEngine,
    capture: suspend () -> File,
    call: State<CallUiState>,
    expanded: MutableState<Boolean>,
    submenu: MutableState<Boolean>,
    selected: MutableState<Int?>,
    devicesOpen: MutableState<Boolean>,
    captureVm: CallCaptureViewModel,
) {
    // During a held gesture the choice is made on release, so clicks are ignored.
    if (!gesture.readGesture()) {
        action(available, engine, capture, call, expanded, submenu, selected, gesture, devicesOpen, captureVm, index)
    }
}

/**
 * Top-left corner of the wheel. With centre (200, 300) and diameter 120, this gives (140, 240).
 */
private fun Density.wheelOffset(center: Offset, geometry: CallWheelGeometry): IntOffset = IntOffset(
    x = (center.x - geometry.diameter / 2).roundToInt(),
    y = (center.y - geometry.diameter / 2).roundToInt(),
)

private fun MutableState<Boolean>.openCallFromMenu(
    available: Boolean,
    engine: CallEngine,
    submenu: MutableState<Boolean>,
    selected: MutableState<Int?>,
    gesture: MutableState<Boolean>,
) {
    if (available) {
        close(submenu, selected, gesture)
        engine.openCallScreen()
    }
}

private fun MutableState<Boolean>.startGesture(
    available: Boolean,
    gesture: MutableState<Boolean>,
    selected: MutableState<Int?>,
    gestureMoved: MutableState<Boolean>,
    centerNow: State<Offset>,
    hitDiameter: State<Float>,
    pointer: MutableState<Offset>,
    at: Offset,
) {
    if (available) {
        // Opens the wheel, starts the gesture with nothing selected and not yet moved.
        value = true
        gesture.setGesture(true)
        selected.setSelected(null)
        gestureMoved.setGestureMoved(false)
        // `at` is relative to the plate, whose top-left lies half the hit diameter up and left
        // of the centre.
        pointer.setPointer(centerNow.value - Offset(hitDiameter.value / 2, hitDiameter.value / 2) + at)
    }
}

private fun dragGesture(
    available: Boolean,
    w: Float,
    h: Float,
    gesture: MutableState<Boolean>,
    gestureMoved: MutableState<Boolean>,
    pointer: MutableState<Offset>,
    latestPoints: State<List<Offset>>,
    hitDiameter: State<Float>,
    capture: suspend () -> File,
    snapshotContext: CallCaptureContext,
    selected: MutableState<Int?>,
    expanded: MutableState<Boolean>,
    moving: MutableState<Offset?>,
    centerNow: State<Offset>,
    delta: Offset,
    held: Boolean,
) {
    if (available) {
        if (held && gesture.readGesture()) {
            // The held gesture tracks the finger and selects the enabled item under it.
            gestureMoved.setGestureMoved(true)
            pointer.setPointer(pointer.readPointer() + delta)
            val chosen = pick(latestPoints, hitDiameter, pointer.readPointer())
            // Disabled items are never selected, so releasing over one is treated as releasing
            // over nothing.
            selected.setSelected(chosen?.takeIf { enabled(available, capture, snapshotContext, it) })
        } else if (!expanded.value) {
            // While the wheel is closed, a drag moves the control, kept within the bounds.
            val p = (moving.readMoving() ?: centerNow.value) + delta
            val half = hitDiameter.value / 2
            // The upper bound is raised to at least half, so coerceIn never gets max below min
            // when the area is narrower than the control. With w = 100 and half = 60, x is pinned
            // to 60.
            val x = p.x.coerceIn(half, (w - half).coerceAtLeast(half))
            val y = p.y.coerceIn(half, (h - half).coerceAtLeast(half))
            moving.setMoving(Offset(x, y))
        }
    }
}

private fun MutableState<Boolean>.endGesture(
    gesture: MutableState<Boolean>,
    selected: MutableState<Int?>,
    invoke: State<(Int) -> Unit>,
    submenu: MutableState<Boolean>,
    moving: MutableState<Offset?>,
    w: Float,
    h: Float,
    left: MutableState<Boolean>,
    yFraction: MutableFloatState,
    held: Boolean,
    movedDuringPress: Boolean,
) {
    if (held && gesture.readGesture()) {
        // Read the choice before the gesture flag and selection are cleared, because the chosen
        // index is passed on after both are reset.
        val chosen = selected.readSelected()
        gesture.setGesture(false)
        selected.setSelected(null)
        if (chosen != null) {
            invoke.value(chosen)
        } else if (movedDuringPress) {
            // Released off any item after moving: close the wheel.
            close(submenu, selected, gesture)
        }
    } else {
        val offset = moving.readMoving()
        if (offset != null) {
            // On release, the control snaps to the nearer side and keeps its height as a fraction,
            // e.g. y = 300 with h = 1200 gives 0.25.
            left.value = offset.x < w / 2
            yFraction.setYFraction(offset.y / h)
        }
        // Cleared on every non-gesture release, so the next drag starts again from the current
        // centre.
        moving.setMoving(null)
    }
}

private fun MutableState<Boolean>.openCallFromAction(
    available: Boolean,
    engine: CallEngine,
    submenu: MutableState<Boolean>,
    selected: MutableState<Int?>,
    gesture: MutableState<Boolean>,
): Boolean {
    if (available) {
        close(submenu, selected, gesture)
        engine.openCallScreen()
    }
    // The result tells accessibility services whether the action was handled, which is false while
    // unavailable.
    return available
}

/** Activating the control opens the call; the custom action opens the wheel. */
private fun SemanticsPropertyReceiver.describeReturnAction(
    available: Boolean,
    engine: CallEngine,
    expanded: MutableState<Boolean>,
    submenu: MutableState<Boolean>,
    selected: MutableState<Int?>,
    gesture: MutableState<Boolean>,
) {
    contentDescription = "Вернуться к звонку. Удерживайте или нажмите правой кнопкой для управления"
    onClick("Вернуться к звонку") { expanded.openCallFromAction(available, engine, submenu, selected, gesture) }
    customActions = listOf(CustomAccessibilityAction("Управление звонком") {
        if (available) {
            expanded.value = true
        }
        // Reports whether the wheel could be opened.
        available
    })
}

private fun SemanticsPropertyReceiver.describeLink(report: CallLinkReport) {
    contentDescription = report.linkStripSpeech()
}
