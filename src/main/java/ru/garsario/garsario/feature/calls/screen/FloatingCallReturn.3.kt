package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import java.io.File
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.feature.chats.data.ChatSummary

private fun DrawScope.drawWheelPetal(color: Color, toward: Offset) {
    val radius = size.minDimension / 2f
    // Keeping length at 1 or more lets a zero toward give a zero direction instead of NaN.
    val length = toward.getDistance().coerceAtLeast(1f)
    val dir = toward / length
    val normal = Offset(-dir.y, dir.x)
    val center = this.center
    // The petal base sits at 0.83 of the radius, 0.2 radius either side: with radius 50 that is
    // 41.5 out and 10 sideways.
    val start = center + dir * (radius * 0.83f) + normal * (radius * 0.2f)
    val tip = callWheelPetalTip(center, center + toward, radius)
    val end = center + dir * (radius * 0.83f) - normal * (radius * 0.2f)
    val path = Path().apply {
        moveTo(start.x, start.y)
        // The control points sit 2 px to the side of and behind the tip, which rounds it off.
        quadraticTo(tip.x + normal.x * 2f - dir.x * 2f, tip.y + normal.y * 2f - dir.y * 2f, tip.x, tip.y)
        quadraticTo(tip.x - normal.x * 2f - dir.x * 2f, tip.y - normal.y * 2f - dir.y * 2f, end.x, end.y)
        close()
    }
    // The halo is drawn first, at 1.3 times the radius, so the petal and disc paint over it.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(color.copy(alpha = 0.3f), Color.Transparent),
            center = center,
            radius = radius * 1.3f,
        ),
        radius = radius * 1.3f,
    )
    drawPath(path, color)
    // The disc is drawn after the petal, so it covers the petal's base.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(color.copy(alpha = 0.55f), color),
            center = center,
            radius = radius,
        ),
    )
    drawCircle(
        color = Color.White.copy(alpha = 0.55f),
        radius = radius - 1f,
        style = Stroke(width = 1.5f),
    )
}

private fun getLatestPoints(latestPoints: State<List<Offset>>) = latestPoints.value

// Acts only while the engine is still in the call this panel was opened for.
private fun performAction(available: Boolean, engine: CallEngine, capture: (suspend () -> File)?, call: State<CallEngineState>, expanded: MutableState<Boolean>, submenu: MutableState<Boolean>, selected: MutableState<Int?>, gesture: MutableState<Boolean>, devicesOpen: MutableState<Boolean>, captureVm: CallCaptureViewModel, index: Int) {
    // Acts only if the engine is still active and on the same room and call id as the panel's
    // call, so a stale tap on a call that ended or was swapped does nothing.
    if (!available || !engine.state.value.active || engine.state.value.roomId != getCall(call).roomId || engine.state.value.activeCallId != getCall(call).activeCallId) return
    when (index) {
        0 -> engine.toggleMute()
        1 -> { close(expanded, submenu, selected, gesture); setDevicesOpen(devicesOpen, true) }
        2 -> engine.setHold(!engine.state.value.onHold)
        3 -> { setSubmenu(submenu, !isSubmenu(submenu)); setSelected(selected, null) }
        4 -> { close(expanded, submenu, selected, gesture); engine.leave() }
        // Save and chat do nothing without a capture function, and leave the panel open.
        5, 6 -> if (capture != null) {
            close(expanded, submenu, selected, gesture)
            captureVm.request(
                if (index == 5) CallCaptureAction.Save else CallCaptureAction.Chat,
                capture,
            )
        }
    }
}

private fun getOnInvoke(invoke: State<(Int) -> Unit>) = invoke.value
private fun getCenterNow(centerNow: State<Offset>) = centerNow.value
private fun getHitDiameter(hitDiameter: State<Float>) = hitDiameter.value

/**
 * Returns the first point in list order within half the hit diameter, not the closest one; null
 * when the list is empty or nothing is in reach.
 */
private fun nearestPointIndex(latestPoints: State<List<Offset>>, hitDiameter: State<Float>, at: Offset): Int? =
    getLatestPoints(latestPoints).indices.firstOrNull {
        (getLatestPoints(latestPoints)[it] - at).getDistance() <= getHitDiameter(hitDiameter) / 2f
    }

private fun isCaptureEnabled(available: Boolean, capture: (suspend () -> File)?, snapshotContext: CallCaptureContext?, index: Int) =
    available && (index !in listOf(3, 5, 6) || capture != null && snapshotContext != null)

private fun getTargets(targets: State<List<ChatSummary>>) = targets.value
private fun getCall(call: State<CallEngineState>) = call.value
private fun isExpanded(expanded: MutableState<Boolean>) = expanded.value
private fun setExpanded(expanded: MutableState<Boolean>, value: Boolean) { expanded.value = value }
private fun isSubmenu(submenu: MutableState<Boolean>) = submenu.value
private fun setSubmenu(submenu: MutableState<Boolean>, value: Boolean) { submenu.value = value }
private fun isDevicesOpen(devicesOpen: MutableState<Boolean>) = devicesOpen.value
private fun setDevicesOpen(devicesOpen: MutableState<Boolean>, value: Boolean) { devicesOpen.value = value }
private fun isLeft(left: MutableState<Boolean>) = left.value
private fun setLeft(left: MutableState<Boolean>, value: Boolean) { left.value = value }
private fun getYFraction(yFraction: MutableFloatState) = yFraction.floatValue
