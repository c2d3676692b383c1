/*
 * Renders one video track onto a Canvas. A sink is created for each track, attached while the
 * composable is in the composition, then detached and cleared on dispose. On each draw, the latest
 * frame is centred, scaled to fit or fill, optionally mirrored, and rotated by the frame's
 * rotation.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min
import ru.garsario.garsario.core.calls.engine.RtcVideo

/**
 * Рендер одного видео-трека на Canvas: кадр из [ComposeVideoSink] рисуется по центру
 * с поворотом кадра и, при [mirror], с горизонтальным отражением.
 * [fit] — вписать кадр целиком, иначе заполнить область с обрезкой.
 */
@Composable
fun CallVideo(
    track: RtcVideo,
    mirror: Boolean,
    overlay: Boolean,
    modifier: Modifier = Modifier,
    fit: Boolean = false,
) {
    // Keyed on track, so a new track gets a fresh sink, and the same instance reaches removeSink.
    val sink = remember(track) { ComposeVideoSink() }
    DisposableEffect(track) {
        track.addSink(sink)
        onDispose {
            // A throwing removeSink is swallowed, so sink.clear() still runs.
            try { track.removeSink(sink) } catch (_: Throwable) {}
            sink.clear()
        }
    }
    val img = sink.frame
    val drawFit = fit
    val drawMirror = mirror
    Canvas(modifier = modifier.clipToBounds()) {
        if (img != null) {
            val frame = img
            val bmp = frame.image
            // Rotations of 90 or 270 swap the displayed sides: for a 640x480 frame at 90, cw=480
            // and ch=640.
            val rotated = frame.rotation % 180 != 0
            val cw = if (rotated) bmp.height.toFloat() else bmp.width.toFloat()
            val ch = if (rotated) bmp.width.toFloat() else bmp.height.toFloat()
            // On a 1000x500 canvas with cw=480 and ch=640, fit takes min(2.083, 0.781)=0.781. Fill
            // takes 2.083, and clipToBounds crops the overflow.
            val scale = if (drawFit) {
                min(size.width / cw, size.height / ch)
            } else {
                max(size.width / cw, size.height / ch)
            }
            // The frame is moved to the centre, mirrored when scale x is negative, and rotated
            // about the origin.
            withTransform({
                translate(size.width / 2f, size.height / 2f)
                scale(if (drawMirror) -scale else scale, scale, pivot = Offset.Zero)
                rotate(frame.rotation.toFloat(), pivot = Offset.Zero)
            }) {
                // The negative half-size offset centres the bitmap on the transformed origin.
                drawImage(
                    image = bmp,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(bmp.width, bmp.height),
                    dstOffset = IntOffset(-bmp.width / 2, -bmp.height / 2),
                    dstSize = IntSize(bmp.width, bmp.height),
                    filterQuality = FilterQuality.Medium,
                )
            }
        }
    }
}
