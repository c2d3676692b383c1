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
    // These values are read through rememberUpdatedState so the long-running pointerInput loops
    // see the newest edits and callbacks without restarting.
    val current by rememberUpdatedState(edits)
    val brushNow by rememberUpdatedState(brush)
    val cb by rememberUpdatedState(
        StageCallbacks(onEdits, onTap, onSwipeUp, onSwipeDown, onEditText, onStickerDrag)
    )
    var live by remember { mutableStateOf<StrokeOverlay?>(null) }
    var dragging by remember { mutableStateOf(false) }
    var overTrash by remember { mutableStateOf(false) }

    val swipePx = with(density) { 72.dp.toPx() }
    val grabPx = with(density) { 16.dp.toPx() }
    val trashFromBottom = with(density) { 110.dp.toPx() }
    val trashRadius = with(density) { 56.dp.toPx() }

    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { stage.width = it.width; stage.height = it.height }
            .pointerHoverIcon(
                if (mode == StageMode.Draw) PointerIcon.Crosshair
                else PointerIcon.Default
            )
            // Колесо мыши: над стикером меняет его размер, иначе зум сцены.
            .pointerInput(mode, bitmap) {
                val bw = bitmap.width
                val bh = bitmap.height
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Events are still drained in other modes; only Move mode reacts to the
                        // wheel.
                        if (mode != StageMode.Move) continue
                        for (change in event.changes) {
                            val scroll = change.scrollDelta.y
                            if (scroll == 0f) continue
                            val fit = PhotoGeometry.fit(
                                bw, bh, current.geometry, stage.width.toFloat(), stage.height.toFloat(),
                                stage.zoom, stage.panX, stage.panY
                            )
                            val hit = hitSticker(
                                overlays = current.overlays,
                                fit = fit,
                                at = change.position,
                                w = bw,
                                h = bh,
                                g = current.geometry,
                                grab = grabPx,
                            )
                            // Wheel up grows by WHEEL_STEP and wheel down divides by it, so one
                            // notch each way restores the size.
                            val factor = if (scroll < 0) WHEEL_STEP else 1f / WHEEL_STEP
                            if (hit != null) {
                                cb.onEdits { e ->
                                    e.copy(overlays = e.overlays.map {
                                        if (it.id == hit.id && it is StickerOverlay) {
                                            it.copy(size = it.size * factor)
                                        } else it
                                    })
                                }
                            } else {
                                // clampPan gets the unit of the unzoomed, unpanned layout here.
                                val step = PhotoGeometry.fit(
                                    bw, bh, current.geometry, stage.width.toFloat(), stage.height.toFloat(),
                                    1f, 0f, 0f
                                ).unit
                                applyZoom(stage, factor, Offset.Zero, change.position)
                                stage.clampPan(bw, bh, current.geometry, step)
                            }
                            change.consume()
                        }
                    }
                }
            }
            .pointerInput(mode, bitmap) {
                val bw = bitmap.width
                val bh = bitmap.height
                awaitEachGesture {
                    // A down already consumed by a child still starts a gesture.
                    val first = awaitFirstDown(requireUnconsumed = false)
                    // The layout is captured once at touch-down. Every point in this gesture maps
                    // through it, even while the pan changes during the drag.
                    val fit = PhotoGeometry.fit(
                        bw, bh, current.geometry, stage.width.toFloat(), stage.height.toFloat(),
                        stage.zoom, stage.panX, stage.panY
                    )
                    if (mode == StageMode.Draw) {
                        var stroke = StrokeOverlay(
                            colorArgb = brushNow.color.toArgb().toLong() and 0xFFFFFFFFL,
                            strokeWidth = brushNow.width * density.density / fit.unit,
                            opacity = brushNow.opacity,
                            rainbow = brushNow.rainbow,
                            points = listOf(fit.toImage(first.position, bw, bh)),
                        )
                        live = stroke
                        drag(first.id) { change ->
                            stroke = stroke.copy(points = stroke.points + fit.toImage(change.position, bw, bh))
                            live = stroke
                            change.consume()
                        }
                        // The final stroke is copied into a val before it is handed to the lambda.
                        val done = stroke
                        cb.onEdits { it.copy(overlays = it.overlays + done) }
                        // The live stroke is cleared only after the stroke is passed to onEdits.
                        live = null
                    } else {
                        val second = awaitSecondDown(first)
                        if (second == null) {
                            // Один палец. На стикер — двигаем; иначе листание.
                            val hit = hitSticker(
                                overlays = current.overlays,
                                fit = fit,
                                at = first.position,
                                w = bw,
                                h = bh,
                                g = current.geometry,
                                grab = grabPx,
                            )
                            if (hit != null) {
                                // The furthest distance from the start is kept, so dragging away
                                // and back is not taken as a tap.
                                var maxMove = 0f
                                dragging = true
                                cb.onStickerDrag(true)
                                drag(first.id) { change ->
                                    maxMove = max(
                                        maxMove,
                                        (change.position - first.position).getDistance()
                                    )
                                    val img = fit.toImage(change.position, bw, bh)
                                    // The trash zone is the lower half of a circle of trashRadius.
                                    // Its centre sits trashFromBottom above the bottom edge, the
                                    // same point the drawn 64dp circle is centred on (78dp padding
                                    // + 32dp).
                                    overTrash = change.position.y >
                                        (size.height - trashFromBottom) &&
                                        (change.position - Offset(
                                            size.width / 2f,
                                            size.height - trashFromBottom
                                        )).getDistance() <= trashRadius
                                    cb.onEdits { e ->
                                        e.copy(overlays = e.overlays.map {
                                            if (it.id == hit.id) it.withCenter(img) else it
                                        })
                                    }
                                    change.consume()
                                }
                                cb.onStickerDrag(false)
                                dragging = false
                                // Dropping on the trash wins over the tap check. overTrash is
                                // reset for the next gesture.
                                if (overTrash) {
                                    cb.onEdits { e ->
                                        e.copy(overlays = e.overlays.filterNot { it.id == hit.id })
                                    }
                                } else if (maxMove < viewConfiguration.touchSlop) {
                                    cb.onEditText(hit) // короткое нажатие по стикеру
                                }
                                overTrash = false
                            } else if (mode == StageMode.Move) {
                                var accX = 0f
                                var accY = 0f
                                drag(first.id) { change ->
                                    val delta = change.positionChange()
                                    accX += delta.x
                                    accY += delta.y
                                    // The 1.02 threshold treats near-1 zoom as unzoomed.
                                    // One-finger pan works only above it, and swipes are ignored
                                    // above it (224).
                                    if (stage.zoom > 1.02f) {
                                        stage.panX += delta.x
                                        stage.panY += delta.y
                                        stage.clampPan(bw, bh, current.geometry, fit.unit)
                                    }
                                    change.consume()
                                }
                                val slop = viewConfiguration.touchSlop
                                when {
                                    // These are net offsets over the whole drag, compared against
                                    // the slop on each axis.
                                    abs(accX) < slop && abs(accY) < slop -> cb.onTap()
                                    stage.zoom > 1.02f -> Unit
                                    // Screen y grows downward, so an upward swipe is a negative
                                    // accY of at least 72dp with less than 72dp sideways.
                                    accY <= -swipePx && abs(accX) < swipePx -> cb.onSwipeUp()
                                    accY >= swipePx && abs(accX) < swipePx -> cb.onSwipeDown()
                                }
                            }
                        } else {
                            // Два пальца — зум и перемещение разом.
                            val firstStart = first.position
                            val secondStart = second.position
                            // The distance is kept at least 1 so the zoom ratio never divides by
                            // zero when fingers coincide.
                            var prevDistance =
                                (secondStart - firstStart).getDistance().coerceAtLeast(1f)
                            var prevCentroid = (firstStart + secondStart) / 2f
                            while (true) {
                                val event = awaitPointerEvent()
                                // Only the first two pressed pointers drive the zoom. Lifting down
                                // to one ends it.
                                val pointers = event.changes.filter { it.pressed }
                                if (pointers.size < 2) break
                                val start = pointers[0].position
                                val end = pointers[1].position
                                val distance = (end - start).getDistance().coerceAtLeast(1f)
                                val centroid = (start + end) / 2f
                                applyZoom(
                                    stage,
                                    zoomChange = distance / prevDistance,
                                    pan = centroid - prevCentroid,
                                    centroid = centroid,
                                )
                                stage.clampPan(bw, bh, current.geometry, fit.unit)
                                prevDistance = distance
                                prevCentroid = centroid
                                pointers.forEach { it.consume() }
                            }
                            // Pan is clamped once more after the fingers lift.
                            stage.clampPan(bw, bh, current.geometry, fit.unit)
                        }
                    }
                }
            }
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The canvas reads edits directly, so it redraws on recomposition rather than through
            // `current`.
            val fit = PhotoGeometry.fit(
                bitmap.width, bitmap.height, edits.geometry,
                size.width, size.height, stage.zoom, stage.panX, stage.panY
            )
            drawEdited(bitmap, edits, fit, live = live, hiddenId = hiddenId)
        }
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
private fun applyZoom(stage: StageState, zoomChange: Float, pan: Offset, centroid: Offset) {
    val old = stage.zoom
    // Zoom is held between 1 and 5. Reaching 1 hands over to stage.reset() instead of keeping a
    // pan offset.
    val z = (old * zoomChange).coerceIn(1f, 5f)
    if (z <= 1f) {
        stage.reset()
        return
    }
    // When no point is given, the view centre is used, so stage.reset() is not the only fallback.
    val cx = if (centroid == Offset.Unspecified) (stage.width / 2).toFloat() else centroid.x
    val cy = if (centroid == Offset.Unspecified) (stage.height / 2).toFloat() else centroid.y
    // Pan is measured from the view centre. Scaling that offset by k keeps the point under the
    // centroid fixed: width 1000, centroid x 700, panX 0 and zoom 1→2 give mx 200 and panX 200 -
    // 2*200 = -200.
    val k = z / old
    val mx = cx - stage.width / 2
    val my = cy - stage.height / 2
    stage.panX = mx - k * (mx - stage.panX) + pan.x
    stage.panY = my - k * (my - stage.panY) + pan.y
    stage.zoom = z
}

/** Верхний стикер (размер и поворот учтены), в чьих границах нажатие. */
private fun hitSticker(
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
        val (hw, hh) = PhotoBaker.stickerHalfSize(o, o.size * fit.unit)
        // Rotating by the negative angle brings the touch point into the sticker's own frame,
        // including the photo's quarter turns.
        val angle = Math.toRadians(-(o.rotation + 90f * PhotoGeometry.turns(g.quarterTurns)).toDouble())
        val dx = at.x - cx
        val dy = at.y - cy
        val lx = (dx * cos(angle) - dy * sin(angle)).toFloat()
        val ly = (dx * sin(angle) + dy * cos(angle)).toFloat()
        // grab widens the box by 16dp on every side so small stickers stay easy to hit.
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
    val canvas = drawContext.canvas.skiaCanvas
    // save/restore confines the clip to this drawing. With clip false, overlays may draw outside
    // the photo rectangle.
    canvas.save()
    if (clip) canvas.clipRect(fit.left, fit.top, fit.right, fit.bottom, true)
    PhotoBaker.drawPhoto(canvas, bitmap, fit.matrix, edits.filter)
    // Оверлей с hiddenId не рисуется.
    val visibleOverlays =
        if (hiddenId != null) edits.overlays.filterNot { it.id == hiddenId } else edits.overlays
    PhotoBaker.drawOverlays(
        canvas, visibleOverlays, fit.matrix, bitmap.width, bitmap.height,
        edits.geometry.quarterTurns, live = live
    )
    canvas.restore()
}
