/*
 * Shows a full-screen crop and rotate editor for an image, keeping a working EditGeometry in local
 * state until the user confirms or cancels. A pointer gesture grabs frame edges near the touch
 * point and rewrites the normalized crop rectangle relative to the geometry at touch-down. The
 * Canvas draws the image with only its quarter turns applied, then dims everything outside the
 * crop, adds a rule-of-thirds grid, a border and corner ticks. The bottom bar and the Enter key
 * hand the working geometry to onDone; cancel calls onCancel and leaves it unused.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import org.jetbrains.skia.Image
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Crop/rotate: рамка обрезки поверх повёрнутого изображения ([PhotoGeometry.fit]), crop —
 * нормализованный [NRect]. Края рамки тянутся в хит-зоне; поворот ⟲ — в баре, Enter — применить.
 */

/** Сдвиг аффинной матрицы 2×3 на d по обеим осям. */
internal fun shift(m: FloatArray, d: Float): FloatArray = floatArrayOf(m[0], m[1], m[2] + d, m[3], m[4], m[5] + d)

@Composable
fun CropScreen(
    bitmap: Image,
    edits: PhotoEdits,
    onDone: (EditGeometry) -> Unit,
    onCancel: () -> Unit,
) {
    // Seeded once from edits.geometry; since remember has no key, later changes to edits do not
    // reset the working geometry.
    var geometry by remember { mutableStateOf(edits.geometry) }
    val d = LocalDensity.current
    val margin = with(d) { 28.dp.toPx() }   // поле вокруг изображения
    val touchSlop = with(d) { 28.dp.toPx() }   // хит-зона краёв рамки
    // Kept as State holders because cropFullFit receives the states themselves, not their current
    // float values.
    val viewWState = remember { mutableStateOf(0f) }
    var viewW by viewWState
    val viewHState = remember { mutableStateOf(0f) }
    var viewH by viewHState
    // The pointerInput block is keyed only on bitmap and is not restarted when geometry changes,
    // so it reads the latest geometry through g.
    val g by rememberUpdatedState(geometry)

    /** Fit повёрнутого кадра в холст за вычетом поля; null, пока холст меньше двух полей. */
    fun fullFit(q: Int): StageFit? = cropFullFit(margin, bitmap, viewWState, viewHState, q)

    val keyboardFocus = remember { FocusRequester() }
    // Any exception from requestFocus is swallowed, so the screen still works without keyboard
    // focus.
    LaunchedEffect(Unit) { runCatching { keyboardFocus.requestFocus() } }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(keyboardFocus)
            .focusable()
            .onPreviewKeyEvent { e ->
                val enter = (e.key == Key.Enter || e.key == Key.NumPadEnter) && !e.isShiftPressed
                // Plain Enter is consumed on both key down and key up, but onDone fires only on
                // key down; Shift+Enter passes through.
                if (enter) { if (e.type == KeyEventType.KeyDown) onDone(geometry); true } else false
            },
    ) {
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .statusBarsPadding()
                .onSizeChanged { viewW = it.width.toFloat(); viewH = it.height.toFloat() }
                .pointerHoverIcon(PointerIcon.Crosshair)
                .pointerInput(bitmap) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        val start = g
                        // With no fit yet, the gesture is dropped without consuming the touch.
                        val fit = fullFit(start.quarterTurns) ?: return@awaitEachGesture
                        val fw = fit.right - fit.left
                        val fh = fit.bottom - fit.top
                        val c = start.crop
                        // Maps the normalized crop to pixels: with fit.left 40, fw 1000 and
                        // crop.left 0.2, l is 240.
                        val l = fit.left + c.left * fw
                        val t = fit.top + c.top * fh
                        val r = fit.left + c.right * fw
                        val b = fit.top + c.bottom * fh
                        val p = down.position
                        // захваченные края: касание в хит-зоне у соответствующей стороны рамки
                        val nearV = p.y >= t - touchSlop && p.y <= b + touchSlop
                        val nearH = p.x >= l - touchSlop && p.x <= r + touchSlop
                        val dragL = nearV && abs(p.x - l) <= touchSlop
                        // When the frame is narrower than the slop and both sides are in range,
                        // the left edge wins; the top edge likewise wins over the bottom.
                        val dragR = nearV && !dragL && abs(p.x - r) <= touchSlop
                        val dragT = nearH && abs(p.y - t) <= touchSlop
                        val dragB = nearH && !dragT && abs(p.y - b) <= touchSlop
                        // Touches inside the frame away from its edges are ignored, so the frame
                        // cannot be moved as a whole.
                        if (!dragL && !dragR && !dragT && !dragB) return@awaitEachGesture
                        down.consume()
                        while (true) {
                            // Follows only the pointer that started the gesture; the loop ends
                            // when it disappears or lifts.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            // Offsets are measured from the original down point and applied to the
                            // starting crop c, so nothing accumulates across events: fw 500 and a
                            // 50 px move give dx 0.1, taking left from 0.2 to 0.3.
                            val dx = (change.position.x - p.x) / fw
                            val dy = (change.position.y - p.y) / fh
                            // Each edge is clamped between the image border and the opposite edge,
                            // so the frame can shrink to zero width or height but never invert.
                            val nl = if (dragL) (c.left + dx).coerceIn(0f, c.right) else c.left
                            val nr = if (dragR) (c.right + dx).coerceIn(c.left, 1f) else c.right
                            val nt = if (dragT) (c.top + dy).coerceIn(0f, c.bottom) else c.top
                            val nb = if (dragB) (c.bottom + dy).coerceIn(c.top, 1f) else c.bottom
                            // Copies from the gesture's start geometry, keeping its quarter turns
                            // while replacing the crop.
                            geometry = start.copy(crop = NRect(nl, nt, nr, nb))
                            change.consume()
                        }
                    }
                },
        ) {
            Canvas(Modifier.fillMaxSize()) {
                val fit = fullFit(geometry.quarterTurns) ?: return@Canvas
                // изображение рисуется только с поворотом, обрезка показывается рамкой
                drawEdited(bitmap, edits.copy(geometry = EditGeometry(geometry.quarterTurns)), fit)

                val fw = fit.right - fit.left
                val fh = fit.bottom - fit.top
                val c = geometry.crop
                val l = fit.left + c.left * fw
                val t = fit.top + c.top * fh
                val r = fit.left + c.right * fw
                val b = fit.top + c.bottom * fh
                val dim = Color.Black.copy(alpha = 0.6f)
                // затемнение всего вне рамки
                drawRect(dim, Offset(fit.left, fit.top), Size(fw, t - fit.top))
                drawRect(dim, Offset(fit.left, b), Size(fw, fit.bottom - b))
                drawRect(dim, Offset(fit.left, t), Size(l - fit.left, b - t))
                drawRect(dim, Offset(r, t), Size(fit.right - r, b - t))
                // сетка правила третей + рамка + уголки
                val grid = Color.White.copy(alpha = 0.45f)
                for (i in 1..2) {
                    // Divides the frame into thirds: with l 100 and r 400, lines fall at x 200 and
                    // 300.
                    val x = l + (r - l) * i / 3; val y = t + (b - t) * i / 3
                    drawLine(grid, Offset(x, t), Offset(x, b), strokeWidth = 1.dp.toPx())
                    drawLine(grid, Offset(l, y), Offset(r, y), strokeWidth = 1.dp.toPx())
                }
                drawRect(Color.White, Offset(l, t), Size(r - l, b - t), style = Stroke(width = 2.dp.toPx()))
                val arm = 22.dp.toPx(); val th = 5.dp.toPx()
                // The sign pair points both arms of each tick inward from its corner; the
                // top-right corner uses -1 so its horizontal arm runs left.
                for ((x, y, sx, sy) in listOf(
                    Corner(l, t, 1f, 1f), Corner(r, t, -1f, 1f),
                    Corner(l, b, 1f, -1f), Corner(r, b, -1f, -1f),
                )) {
                    drawLine(Color.White, Offset(x, y), Offset(x + arm * sx, y), strokeWidth = th, cap = StrokeCap.Round)
                    drawLine(Color.White, Offset(x, y), Offset(x, y + arm * sy), strokeWidth = th, cap = StrokeCap.Round)
                }
            }
        }

        // Нижняя полоса: отмена, поворот, сброс, применить.
        androidx.compose.foundation.layout.Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onCancel, modifier = Modifier.heightIn(min = 48.dp)) {
                Text("Отмена")
            }
            // The new quarterTurns changes the fit used by both the next draw and the next
            // gesture.
            IconButton(onClick = { geometry = PhotoGeometry.rotateCcw(geometry) },
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = Color.White.copy(alpha = 0.15f),
                    contentColor = Color.White,
                )) { Text("⟲") }
            // Resets to a default EditGeometry; the button is disabled at identity, and its label
            // is dimmed to match.
            TextButton(onClick = { geometry = EditGeometry() }, modifier = Modifier.heightIn(min = 48.dp),
                enabled = !geometry.isIdentity) {
                Text("Сбросить", color = if (geometry.isIdentity) Color.White.copy(alpha = 0.4f) else Color.White)
            }
            // Delivers only the working geometry; edits itself is never modified here.
            Button(onClick = { onDone(geometry) }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text("Готово")
            }
        }
    }
}
