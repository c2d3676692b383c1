package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isShiftPressed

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
    while (true) {
        val ev = awaitPointerEvent()
        when (ev.type) {
            // Mouse wheel and trackpad scroll, ignored in Locked mode. In View mode, over a sticker
            // it resizes it; Shift+scroll rotates; otherwise it zooms the stage.
            PointerEventType.Scroll -> {
                if (mode == StageMode.Locked) continue
                val ch = ev.changes.firstOrNull() ?: continue
                // Vertical delta wins; horizontal is used only when vertical is zero, so sideways
                // trackpad swipes still act.
                val d = if (ch.scrollDelta.y != 0f) ch.scrollDelta.y else ch.scrollDelta.x
                if (d == 0f) continue
                // No fit until the stage has a positive size; the event is then left unconsumed.
                val fit = stage.fit(bitmap, current.value.geometry) ?: continue
                val hit = if (mode == StageMode.View) {
                    hitSticker(current.value.overlays, fit, ch.position, bw, bh, current.value.geometry, grabPx)
                } else {
                    null
                }
                // With d = 1 the factor is about 0.87, with d = -1 it is 1.15, and with d = 2 it
                // is about 0.76.
                val factor = 1.15f.pow(-d) // scroll down = zoom out, scroll up = zoom in
                when {
                    hit != null -> {
                        val sticker = if (ev.keyboardModifiers.isShiftPressed) {
                            // Each scroll unit turns the sticker by 5, and rotation is not wrapped
                            // or clamped.
                            hit.copy(rotation = hit.rotation + d * 5f)
                        } else {
                            hit.copy(size = PhotoGeometry.clampStickerSize(hit.size * factor))
                        }
                        cb.value.onEdits { e -> e.replaceOverlay(sticker) }
                    }
                    else -> applyZoom(stage, factor, Offset.Zero, ch.position)
                }
                // Marks the scroll as handled, so other handlers that check consumption skip it.
                ch.consume()
            }
        }
    }
}

/**
 * Every overlay with a matching id is replaced; with no match the list is unchanged.
 */
private fun PhotoEdits.replaceOverlay(s: StickerOverlay): PhotoEdits =
    copy(overlays = overlays.map { o -> if (o.id == s.id) s else o })
