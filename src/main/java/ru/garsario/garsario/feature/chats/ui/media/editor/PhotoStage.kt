/*
 * Draws a photo with its edits onto a Compose canvas and sends pointer input to gesture handlers
 * for brush strokes, sticker moves, zoom, pan, swipes and taps. The edits, brush and callbacks are
 * held in rememberUpdatedState so that the long-running pointerInput coroutines, which restart
 * only when mode or bitmap changes, always read current values. The live stroke, dragging and
 * over-trash states are remembered here and handed to the gesture code; the canvas and the trash
 * zone read them back. On each draw the canvas builds a StageFit from the current size, zoom and
 * pan and passes it to drawEdited.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.skiaCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import org.jetbrains.skia.Image
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

private const val WHEEL_STEP = 1.15f

/**
 * Сцена редактора фото: холст с правками и обработка жестов
 * (рисование, перемещение стикеров, зум и листание).
 */
@Composable
fun PhotoStage(
    bitmap: Image,
    edits: PhotoEdits,
    stage: StageState,
    mode: StageMode,
    brush: BrushStyle,
    hiddenId: Long?,
    onEdits: ((PhotoEdits) -> PhotoEdits) -> Unit,
    onTap: () -> Unit,
    onSwipeUp: () -> Unit,
    onSwipeDown: () -> Unit,
    onEditText: (StickerOverlay) -> Unit,
    onStickerDrag: (active: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // The pointerInput blocks are keyed only on mode and bitmap, so without these holders their
    // coroutines would keep the edits, brush and callbacks from the composition that started them.
    val currentState = rememberUpdatedState(edits)
    val brushState = rememberUpdatedState(brush)
    val cbState = rememberUpdatedState(
        StageCallbacks(onEdits, onTap, onSwipeUp, onSwipeDown, onEditText, onStickerDrag)
    )
    // The gesture code receives the MutableState itself, while the delegate read below makes the
    // Canvas depend on it, so an in-progress stroke redraws as it changes.
    val liveState = remember { mutableStateOf<StrokeOverlay?>(null) }
    val live by liveState
    val draggingState = remember { mutableStateOf(false) }
    val dragging by draggingState
    val overTrashState = remember { mutableStateOf(false) }
    val overTrash by overTrashState

    val swipePx = with(density) { 72.dp.toPx() }
    val grabPx = with(density) { 16.dp.toPx() }
    // The trash circle below is 64dp with bottom padding 110 − 32 = 78dp, so its centre sits 78 +
    // 32 = 110dp above the bottom, which matches this value.
    val trashFromBottom = with(density) { 110.dp.toPx() }
    val trashRadius = with(density) { 56.dp.toPx() }

    // The stage size is stored on each layout so applyZoom can fall back to the view centre when
    // no centroid is given.
    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { stage.width = it.width.toFloat(); stage.height = it.height.toFloat() }
            .pointerHoverIcon(
                if (mode == StageMode.Draw) PointerIcon.Crosshair
                else PointerIcon.Default
            )
            // Колесо мыши: над стикером меняет его размер, иначе зум сцены.
            .pointerInput(mode, bitmap) {
                // This is a single long-lived event loop for wheel input, unlike the per-gesture
                // loop below.
                awaitPointerEventScope {
                    observeStageGestures(mode, stage, bitmap, bitmap.width, bitmap.height, grabPx, currentState, cbState)
                }
            }
            // Кисть, перемещение стикеров, зум, свайпы и тап.
            .pointerInput(mode, bitmap) {
                // awaitEachGesture runs the handler once per gesture and starts it again after all
                // pointers are released.
                awaitEachGesture {
                    photoStageGestures(
                        stage, bitmap, mode, bitmap.width, bitmap.height, density, grabPx, trashFromBottom,
                        trashRadius, swipePx, currentState, brushState, liveState, cbState, draggingState, overTrashState,
                    )
                }
            }
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val fit = PhotoGeometry.fit(
                bitmap.width, bitmap.height, edits.geometry,
                size.width, size.height, stage.zoom, stage.panX, stage.panY
            )
            // The overlay with hiddenId is skipped, and the live stroke is drawn on top of the
            // saved edits.
            drawEdited(bitmap, edits, fit, live = live, hiddenId = hiddenId)
        }
        // The trash zone exists only during a sticker drag and turns red while the drag is over
        // it.
        if (dragging) {
            // Зона удаления стикера.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 110.dp - 32.dp)
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(
                        if (overTrash) Color(0xFFD32F2F) else Color.Black.copy(alpha = 0.55f)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(XionIcons.DeleteOutline, "Отпустите здесь, чтобы удалить", tint = Color.White)
            }
            Text(
                text = "Отпустите здесь, чтобы удалить",
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 24.dp)
            )
        }
    }
}

/** Масштаб относительно точки `centroid` (во view) и перенос пальцами. */
internal fun applyZoom(stage: StageState, zoomChange: Float, pan: Offset, centroid: Offset) {
    val old = stage.zoom
    // Zoom stays between 1 and 5, and reaching 1 resets the stage instead of keeping a pan.
    val z = (old * zoomChange).coerceIn(1f, 5f)
    if (z <= 1f) {
        stage.reset()
        return
    }
    // An unspecified centroid zooms about the stage centre.
    val cx = if (centroid == Offset.Unspecified) stage.width / 2 else centroid.x
    val cy = if (centroid == Offset.Unspecified) stage.height / 2 else centroid.y
    val k = z / old
    val mx = cx - stage.width / 2
    val my = cy - stage.height / 2
    // Keeps the content under the centroid fixed. For example, with old zoom 2, change 1.5 (k
    // 1.5), panX 0 and a centroid 100px right of centre: panX = 100 − 1.5·100 = −50. The finger
    // pan is then added.
    stage.panX = mx - k * (mx - stage.panX) + pan.x
    stage.panY = my - k * (my - stage.panY) + pan.y
    stage.zoom = z
}

/** Верхний стикер (размер и поворот учтены), в чьих границах нажатие. */
internal fun hitSticker(
    overlays: List<Overlay>,
    fit: StageFit,
    at: Offset,
    w: Int,
    h: Int,
    g: EditGeometry,
    grab: Float,
): StickerOverlay? = overlays
    .asReversed()
    .filterIsInstance<StickerOverlay>()
    .firstOrNull { o ->
        val (cx, cy) = fit.toView(o.center, w, h)
        // Overlays are checked last-first, so the topmost sticker wins. The half size is scaled to
        // view pixels by fit.unit.
        val (hw, hh) = PhotoBaker.stickerHalfSize(o, o.size * fit.unit)
        // Rotating by minus the sticker rotation plus the image quarter turns brings the tap into
        // the sticker's unrotated frame.
        val angle = Math.toRadians(-(o.rotation + 90f * PhotoGeometry.turns(g.quarterTurns)).toDouble())
        val dx = at.x - cx
        val dy = at.y - cy
        val lx = (dx * cos(angle) - dy * sin(angle)).toFloat()
        val ly = (dx * sin(angle) + dy * cos(angle)).toFloat()
        // grab widens each side, so a half width of 40px accepts |lx| up to 56px when grab is
        // 16px.
        abs(lx) <= hw + grab && abs(ly) <= hh + grab
    }

/** Рисует отредактированное фото на [fit]. */
fun DrawScope.drawEdited(
    bitmap: Image,
    edits: PhotoEdits,
    fit: StageFit,
    live: StrokeOverlay? = null,
    hiddenId: Long? = null,
    clip: Boolean = true,
) {
    // save and restore bracket the clip so it does not affect later drawing on the same canvas.
    val canvas = drawContext.canvas.skiaCanvas
    canvas.save()
    // Passing clip = false lets overlays draw beyond the photo bounds.
    if (clip) canvas.clipRect(fit.left, fit.top, fit.right, fit.bottom, true)
    PhotoBaker.drawPhoto(canvas, bitmap, fit.matrix, edits.filter)
    // Оверлей с hiddenId не рисуется.
    val visibleOverlays =
        if (hiddenId != null) edits.overlays.filterNot { it.id == hiddenId } else edits.overlays
    // The live stroke goes in as extra, so it is drawn without being added to edits.
    PhotoBaker.drawOverlays(
        canvas, visibleOverlays, fit.matrix, bitmap.width, bitmap.height,
        edits.geometry.quarterTurns, extra = live
    )
    canvas.restore()
}
