/*
 * Turns raw pointer input on the photo editor stage into edits and view changes.
 * observeStageGestures runs an endless loop that acts only on wheel and trackpad scroll, while
 * photoStageGestures follows one press from first down until every pointer lifts and then returns,
 * so one call covers one gesture. Both read the latest edits through current, get a StageFit from
 * StageState for mapping positions, and send changes back through the StageCallbacks in cb as
 * update functions rather than finished values. Drawing shows a preview through live, and sticker
 * drags report progress through dragging and overTrash.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed

import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.Density
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.pow

import org.jetbrains.skia.Image

/**
 * Handles mouse wheel and trackpad scroll over the stage.
 */
internal suspend fun AwaitPointerEventScope.observeStageGestures(
    mode: StageMode,
    stage: StageState,
    bitmap: Image,
    bw: Int,
    bh: Int,
    grabPx: Float,
    current: State<PhotoEdits>,
    cb: State<StageCallbacks>,
) {
    // Has no exit of its own; the loop runs until its coroutine is cancelled.
    while (true) {
        val ev = awaitPointerEvent()
        when (ev.type) {
            // Mouse wheel and trackpad scroll, ignored in Locked mode. In View mode, over a sticker
            // it resizes it; Shift+scroll rotates; otherwise it zooms the stage.
            PointerEventType.Scroll -> {
                if (mode == StageMode.Locked) continue
                val ch = ev.changes.firstOrNull() ?: continue
                // Uses the vertical delta when present, else the horizontal one, so a sideways
                // trackpad swipe still counts.
                val d = if (ch.scrollDelta.y != 0f) ch.scrollDelta.y else ch.scrollDelta.x
                if (d == 0f) continue
                // Skips the event while the stage has no size yet.
                val fit = stage.fit(bitmap, current.value.geometry) ?: continue
                // Sticker hits are checked only in View mode, so in Draw mode scrolling always
                // zooms the stage.
                val hit = if (mode == StageMode.View) {
                    hitSticker(current.value.overlays, fit, ch.position, bw, bh, current.value.geometry, grabPx)
                } else {
                    null
                }
                // Example: d = 1 gives about 0.87 (shrink), d = -1 gives 1.15 (grow), d = 2 gives
                // about 0.76.
                val factor = 1.15f.pow(-d) // scroll down = zoom out, scroll up = zoom in
                when {
                    hit != null -> {
                        val sticker = if (ev.keyboardModifiers.isShiftPressed) {
                            // Adds d * 5 to the rotation, so d = 1 turns it by 5 and the sign
                            // follows the scroll direction.
                            hit.copy(rotation = hit.rotation + d * 5f)
                        } else {
                            hit.copy(size = PhotoGeometry.clampStickerSize(hit.size * factor))
                        }
                        // Passing an update function applies the change to whatever edits are
                        // current when it runs.
                        cb.value.onEdits { e -> e.replaceOverlay(sticker) }
                    }
                    else -> applyZoom(stage, factor, Offset.Zero, ch.position)
                }
                // Consuming marks the scroll as handled for other pointer handlers.
                ch.consume()
            }
        }
    }
}

/**
 * Swaps in the overlay with the same id; if none matches, the list keeps the same contents.
 */
private fun PhotoEdits.replaceOverlay(s: StickerOverlay): PhotoEdits =
    copy(overlays = overlays.map { o -> if (o.id == s.id) s else o })

internal suspend fun AwaitPointerEventScope.photoStageGestures(
    stage: StageState,
    bitmap: Image,
    mode: StageMode,
    bw: Int,
    bh: Int,
    density: Density,
    grabPx: Float,
    trashFromBottom: Float,
    trashRadius: Float,
    swipePx: Float,
    current: State<PhotoEdits>,
    brushNow: State<BrushStyle>,
    live: MutableState<StrokeOverlay?>,
    cb: State<StageCallbacks>,
    dragging: MutableState<Boolean>,
    overTrash: MutableState<Boolean>
) {
    // Accepts the down even if another handler already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Mouse presses without the primary button, such as right clicks, end the gesture at once.
    if (down.type == PointerType.Mouse && !currentEvent.buttons.isPrimaryPressed) return
    val fit = stage.fit(bitmap, current.value.geometry) ?: return

    // ★ кисть: штрих собирается из точек пальца в координатах исходника
    if (mode == StageMode.Draw) {
        val pts = ArrayList<NPoint>()
        // Points are kept normalized to the source image, so strokes stay on the same image pixels
        // under any zoom or pan.
        pts.add(fit.toSource(down.position.x, down.position.y, bw, bh))
        val brush = brushNow.value
        // Width turns dp into pixels, then divides by fit.unit; for example 4 dp at density 2 with
        // unit 0.5 gives 16.
        val drawing = StrokeOverlay(
            id = System.nanoTime(),
            points = pts.toList(),
            color = brush.color,
            width = brush.widthDp * density.density / fit.unit
        )
        // Shows the stroke as a preview before any move arrives.
        live.value = drawing
        down.consume()
        while (true) {
            val ev = awaitPointerEvent()
            // Follows only the finger that started the stroke; once it is missing from an event,
            // the stroke ends.
            val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
            if (!ch.pressed) break
            if (ch.positionChanged()) {
                pts.add(fit.toSource(ch.position.x, ch.position.y, bw, bh))
                // Copies the list so each preview holds its own snapshot, not the growing buffer.
                live.value = drawing.copy(points = pts.toList())
                ch.consume()
            }
        }
        // Clears the preview before committing so the stroke is not drawn twice.
        live.value = null
        val finished = drawing.copy(points = pts.toList())
        // The stroke is appended even when a tap left it with a single point.
        cb.value.onEdits { it.copy(overlays = it.overlays + finished) }
        return
    }

    // ★ режим VIEW: зум/пан холста + тап/свайп + таскание стикеров
    if (mode == StageMode.View) {
        val grabbed = hitSticker(current.value.overlays, fit, down.position, bw, bh, current.value.geometry, grabPx)
        if (grabbed != null) {
            // стикер двигаем в локальной копии и отдаём в состояние на каждом событии
            var sticker: StickerOverlay = grabbed
            // Sum of pan distances, used afterwards to tell a tap from a drag.
            var moved = 0f
            dragging.value = true
            cb.value.onStickerDrag(true)
            while (true) {
                val ev = awaitPointerEvent()
                // Ends once no pointer is pressed; a second finger may join to pinch or rotate the
                // sticker.
                if (ev.changes.none { it.pressed }) break
                val pan = ev.calculatePan()
                val zoom = ev.calculateZoom()
                val rot = ev.calculateRotation()
                moved += pan.getDistance()
                if (pan != Offset.Zero || zoom != 1f || rot != 0f) {
                    // Pan is in view pixels, so the center goes to view space, shifts, and maps
                    // back to normalized source space.
                    val (cx, cy) = fit.toView(sticker.center, bw, bh)
                    sticker = sticker.copy(
                        center = fit.toSource(cx + pan.x, cy + pan.y, bw, bh),
                        size = PhotoGeometry.clampStickerSize(sticker.size * zoom),
                        rotation = sticker.rotation + rot
                    )
                    // A val copy keeps the lambda from seeing later reassignments of sticker.
                    val snapshot = sticker
                    cb.value.onEdits { e -> e.copy(overlays = e.overlays.map { if (it.id == snapshot.id) snapshot else it }) }
                }
                // стикер у мусорки → удалится при отпускании
                val c = ev.calculateCentroid(useCurrent = true)
                if (c != Offset.Unspecified) {
                    // The trash target sits at the horizontal middle, trashFromBottom above the
                    // bottom edge; a centroid within trashRadius of it counts as over.
                    overTrash.value = hypot(c.x - stage.width / 2, c.y - (stage.height - trashFromBottom)) < trashRadius
                }
                ev.changes.forEach { it.consume() }
            }
            // Read before the reset below clears it.
            val shouldDelete = overTrash.value
            dragging.value = false
            overTrash.value = false
            cb.value.onStickerDrag(false)
            if (shouldDelete) {
                // Deleting returns right away, so no text edit opens.
                cb.value.onEdits { e -> e.copy(overlays = e.overlays.filterNot { it.id == grabbed.id }) }
                return
            }
            // A near-still press on a non-emoji sticker counts as a tap and opens its text for
            // editing.
            if (moved < viewConfiguration.touchSlop && !sticker.emoji) cb.value.onEditText(sticker)
            return
        }
        // пустое место: щипок/пан двигают холст, 1 палец — свайп вверх/вниз или тап
        var swiped = false
        // multiTouch stays true once two fingers have been down, even after one lifts.
        var totalSwipe = Offset.Zero; var multiTouch = false
        while (true) {
            val ev = awaitPointerEvent()
            if (ev.changes.none { it.pressed }) break
            if (ev.changes.count { it.pressed } > 1) multiTouch = true
            val zoomDelta = ev.calculateZoom()
            val pan = ev.calculatePan()
            // Single-finger pans move the canvas only when zoomed in; at zoom 1 they feed the
            // swipe check instead.
            if (multiTouch || stage.zoom > 1f) {
                // щипок или уже увеличенный холст: зум к центроиду вместе с паном
                applyZoom(stage, zoomDelta, pan, ev.calculateCentroid(useCurrent = true))
                totalSwipe += pan
                ev.changes.forEach { it.consume() }
            } else if (!swiped) {
                totalSwipe += pan
                // Example with swipePx 50: a total of (20, -100) passes both tests and swipes up,
                // while (80, -100) fails the 1.5 ratio.
                if (abs(totalSwipe.y) > swipePx && abs(totalSwipe.y) > abs(totalSwipe.x) * 1.5f) {
                    swiped = true
                    if (totalSwipe.y < 0) cb.value.onSwipeUp() else cb.value.onSwipeDown()
                }
            }
        }
        // A tap needs one finger, no swipe, and total pan below touch slop.
        if (!multiTouch && !swiped && totalSwipe.getDistance() < viewConfiguration.touchSlop) cb.value.onTap()
        return
    }

}
