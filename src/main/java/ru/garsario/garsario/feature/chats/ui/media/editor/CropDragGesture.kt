/*
 * Drags the crop frame: the first press is mapped into normalized coordinates of the fitted image
 * and hit-tested against the crop handles, then each move of that pointer becomes a normalized
 * delta applied to the crop until it lifts.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import org.jetbrains.skia.Image

/**
 * Жест по рамке обрезки: угол/кромку/внутренность, пойманные первым нажатием и
 * затаскиваемые до подъёма. Нажатие мимо рамки не поглощается.
 */
internal suspend fun AwaitPointerEventScope.cropDragGesture(
    slopPx: Float,
    g: State<EditGeometry>,
    marginPx: Float,
    bitmap: Image,
    viewW: MutableState<Float>,
    viewH: MutableState<Float>,
    geometry: MutableState<EditGeometry>,
) {
    // Not requiring unconsumed lets a press already consumed elsewhere still start the hit test.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A null fit ends the gesture without consuming the press.
    val fit = cropFullFit(marginPx, bitmap, viewW, viewH, g.value.quarterTurns) ?: return
    val fw = fit.right - fit.left
    val fh = fit.bottom - fit.top
    // Example: fit.left 100, fw 400, touch x 300 gives nx 0.5.
    val nx = (down.position.x - fit.left) / fw
    val ny = (down.position.y - fit.top) / fh
    // Slop is divided by the fit size into the same units, so 24 px over 400 px gives 0.06.
    val handle = PhotoGeometry.hitCropHandle(g.value.crop, nx, ny, slopPx / fw, slopPx / fh)
        ?: return
    down.consume()
    while (true) {
        val ev = awaitPointerEvent()
        val drag = ev.changes.firstOrNull { it.id == down.id }
        // The drag ends when the tracked pointer vanishes or lifts.
        if (drag == null || !drag.pressed) break
        val d = drag.positionChange()
        if (d != Offset.Zero) {
            // геометрия читается заново на каждом шаге, чтобы рамка шла за пальцем
            val cur = g.value
            geometry.value = cur.copy(crop = PhotoGeometry.dragCrop(cur.crop, handle, d.x / fw, d.y / fh))
        }
        ev.changes.forEach { it.consume() }
    }
}
