/*
 * Draws a pannable, zoomable notebook-style grid for a party and turns taps on it into move
 * requests. The party JSON is read into a map from occupied cell to player index and a list of
 * winning-line cells. Both the Canvas drawing and the tap handler place cells with the same
 * formula: an anchor cell sits at the view centre, shifted by pan and sized by scale. Anchor, pan
 * and scale are remembered per party id. The gesture handlers are keyed only on that id, so they
 * read turn state, occupied cells and the move callback through rememberUpdatedState.
 */
package ru.garsario.garsario.feature.games

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.floor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled
import ru.garsario.garsario.ui.platform.resourcePainter

/** Клетка бесконечного листа. */
internal data class PaperCell(val x: Int, val y: Int)

/**
 * Returns null when either coordinate lookup yields null, so callers can drop malformed entries
 * with mapNotNull.
 */
private fun paperCell(json: JsonObject): PaperCell? {
    val x = number(json, "x") ?: return null
    val y = number(json, "y") ?: return null
    return PaperCell(x, y)
}

/**
 * Sends moves only through onMove as a JSON object with x and y. The board itself changes only
 * when a new party object arrives.
 */
@Composable
fun NotebookBoard(
    party: JsonObject,
    busy: Boolean,
    onMove: (JsonObject) -> Unit,
) {
    val board = objectAt(party, "board")
    // Entries missing a coordinate or a player are dropped. toMap keeps insertion order, and a
    // repeated coordinate keeps its first position but takes the last player value.
    val cells = remember(board) {
        objects(board, "cells").mapNotNull { json ->
            val coordinate = paperCell(json) ?: return@mapNotNull null
            val player = number(json, "player") ?: return@mapNotNull null
            coordinate to player
        }.toMap()
    }
    // Cells of the winning line in JSON order; malformed entries are dropped and an empty list
    // means no line is drawn.
    val winningLine = remember(board) {
        objects(board, "winningLine").mapNotNull(::paperCell)
    }
    // The null check stops two missing indices from counting as equal, which would otherwise give
    // the viewer a turn.
    val viewerTurn = !busy &&
        text(party, "status") == "active" &&
        number(party, "viewerIndex") != null &&
        number(party, "viewerIndex") == number(party, "turnIndex")
    val partyId = text(party, "id")
    // The last key in map order is treated as the most recent move; it is null on an empty board.
    val lastCell = cells.keys.lastOrNull()
    // The pulse runs only when motion is enabled and a move exists.
    val motionEnabled = lastCell != null && LocalUiMotionEnabled.current
    val freshCell = if (motionEnabled) {
        // Keying on party and last cell discards the old transition whenever a new move arrives,
        // so each new move starts its pulse from 0.
        key(partyId, lastCell) {
            val freshCellTransition = rememberInfiniteTransition(label = "Последний ход")
            // With Reverse mode the value rises from 0 to 1 over 950 ms and falls back over the
            // same time, repeating forever.
            freshCellTransition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 950, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "Подсветка клетки",
            )
        }
    } else {
        // Without animation the last-move highlight is drawn at a fixed activity of 0.
        null
    }
    // Only a party change or the button below resets the anchor; new moves do not, so the view
    // stays where the player left it.
    var anchor by remember(partyId) { mutableStateOf(lastCell ?: PaperCell(0, 0)) }
    var pan by remember(partyId) { mutableStateOf(Offset.Zero) }
    var scale by remember(partyId) { mutableFloatStateOf(1f) }
    // The pointerInput blocks restart only when partyId changes, so without these wrappers they
    // would keep the values from their first composition.
    val canMove by rememberUpdatedState(viewerTurn)
    val occupiedCells by rememberUpdatedState(cells)
    val playMove by rememberUpdatedState(onMove)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(350.dp)
            .clip(RoundedCornerShape(19.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = resourcePainter("games/game_notebook_fiber.webp"),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        Canvas(
            modifier = Modifier
                .matchParentSize()
                .semantics {
                    contentDescription =
                        "Поле крестиков-ноликов. Перетащите лист, чтобы увидеть другие клетки"
                }
                .pointerInput(partyId) {
                    // With panZoomLock off, pan and pinch can happen in the same gesture. The
                    // centroid is ignored, so zoom always pivots on the view centre.
                    detectTransformGestures(panZoomLock = false) { _, pointerPan, zoom, _ ->
                        val previousScale = scale
                        // For example, a scale of 1.8 and a zoom of 1.5 gives 2.7, which is
                        // clamped to 2.
                        scale = (scale * zoom).coerceIn(0.75f, 2f)
                        // Scaling pan by the same ratio as the cell step scales every cell's
                        // offset from the centre equally, keeping the centre fixed. For example,
                        // pan (40, 0) going from scale 1 to 1.5 becomes (60, 0) before the finger
                        // movement is added.
                        pan = (pan * (scale / previousScale)) + pointerPan
                    }
                }
                .pointerInput(partyId) {
                    detectTapGestures { tapped ->
                        if (!canMove) return@detectTapGestures
                        // Map the tap position to a cell counted from the anchor cell in the middle.
                        val step = 28.dp.toPx() * scale
                        // This is the top-left corner of the anchor cell. With a width of 400 px,
                        // a step of 28 px and no pan, it is 186.
                        val origin =
                            Offset(
                                x = (size.width / 2f) - step / 2f,
                                y = (size.height / 2f) - step / 2f,
                            ) + pan
                        // Long arithmetic keeps anchor plus offset from overflowing Int. In the
                        // example above, a tap at x 230 gives floor(44/28) = 1, and a tap at x 180
                        // gives floor(-6/28) = -1.
                        val x =
                            anchor.x +
                                floor((tapped.x - origin.x) / step).toLong()
                        val y =
                            anchor.y +
                                floor((tapped.y - origin.y) / step).toLong()
                        // Taps whose coordinates fall outside this range, or that land on an
                        // occupied cell, are ignored.
                        if (x in -Int.MAX_VALUE..Int.MAX_VALUE &&
                            y in -Int.MAX_VALUE..Int.MAX_VALUE &&
                            PaperCell(x.toInt(), y.toInt()) !in occupiedCells
                        ) {
                            playMove(
                                buildJsonObject {
                                    // The Long values are sent as they are; nothing is recorded
                                    // locally.
                                    put("x", x)
                                    put("y", y)
                                },
                            )
                        }
                    }
                },
        ) {
            // Must stay the same as the tap mapping, or taps would pick cells other than the ones
            // drawn. Here center minus half a step equals the tap handler's origin.
            val step = 28.dp.toPx() * scale
            val origin =
                center - Offset(step / 2f, step / 2f) + pan

            // Gives the centre of a cell on screen. The difference from the anchor is taken in
            // Long before conversion to float, so extreme coordinates do not wrap around.
            fun PaperCell.point(): Offset =
                origin + Offset(
                    x = (x.toLong() - anchor.x + 0.5f) * step,
                    y = (y.toLong() - anchor.y + 0.5f) * step,
                )

            val ruleColor = Color(0xFF5C87B0).copy(alpha = 0.43f)
            // This is the first rule position in [0, step), and the double modulo turns a negative
            // remainder positive. For example, origin -10 with step 28 gives -10, then 18, so
            // rules fall at 18, 46 and so on, on the cell edges.
            val moduloX = ((origin.x % step) + step) % step
            val moduloY = ((origin.y % step) + step) % step
            var x = moduloX
            while (x < size.width) {
                drawLine(ruleColor, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx() * 0.75f)
                x += step
            }
            var y = moduloY
            while (y < size.height) {
                drawLine(ruleColor, Offset(0f, y), Offset(size.width, y), 1.dp.toPx() * 0.75f)
                y += step
            }
            // The red margin lines are fixed in screen space and do not move with pan or zoom.
            val marginX = 22.dp.toPx()
            drawLine(
                Color(0xFFBE5963).copy(alpha = 0.68f),
                Offset(marginX, 0f),
                Offset(marginX, size.height),
                1.1.dp.toPx(),
            )
            drawLine(
                Color(0xFFBE5963).copy(alpha = 0.32f),
                Offset(marginX + 3.dp.toPx(), 0f),
                Offset(marginX + 3.dp.toPx(), size.height),
                0.7.dp.toPx(),
            )

            // With no bounds given, the clip is the whole canvas.
            clipRect {
                cells.forEach { (cell, player) ->
                    val point = cell.point()
                    // Cells whose centre lies more than one step beyond the canvas are skipped.
                    // Those inside that border still partly show.
                    if (point.x !in -step..size.width + step ||
                        point.y !in -step..size.height + step
                    ) {
                        return@forEach
                    }
                    // Player index 0 gets the dark cross-shaped mark; every other index gets the
                    // loop mark.
                    val dark = player == 0
                    val ink = if (dark) Color(0xFF1D417E) else Color(0xFF872E4B)
                    val pencil = if (dark) Color(0xFF6093D6) else Color(0xFFD86E95)
                    // Half-width of the tinted square. At 0.465 of a step, it leaves a small gap
                    // between neighbouring cells.
                    val cellSize = step * 0.465f
                    val corners = CornerRadius(step * 0.05f)
                    drawRoundRect(
                        color = pencil.copy(alpha = 0.25f),
                        topLeft = point - Offset(cellSize, cellSize),
                        size = Size(cellSize * 2f, cellSize * 2f),
                        cornerRadius = corners,
                    )
                    // The most recent move gets a halo whose half-size grows from 0.42 to 0.49 of
                    // a step and whose alpha goes from 0.19 to 0.50 as activity goes from 0 to 1.
                    if (cell == lastCell) {
                        val activity = freshCell?.value ?: 0f
                        val frame = Color(0xFF956019)
                        val halo = Color(0xFFF2B956)
                        val outerSize = step * (0.42f + activity * 0.07f)
                        drawRoundRect(
                            color = halo.copy(alpha = 0.19f + activity * 0.31f),
                            topLeft = point - Offset(outerSize, outerSize),
                            size = Size(outerSize * 2f, outerSize * 2f),
                            cornerRadius = corners,
                        )
                        // The frame is inset by its own stroke width, so it sits inside the tinted
                        // square.
                        val lineInset = 1.5.dp.toPx()
                        drawRoundRect(
                            color = frame,
                            topLeft =
                                point - Offset(cellSize, cellSize) + Offset(lineInset, lineInset),
                            size = Size(cellSize * 2f - lineInset * 2f, cellSize * 2f - lineInset * 2f),
                            cornerRadius = CornerRadius(step * 0.12f),
                            style = Stroke(width = 1.5.dp.toPx()),
                        )
                    }
                    // Mark size and stroke width both follow the zoom, so marks keep their look at
                    // any scale.
                    val markSize = step * 0.27f
                    val stroke = 2.dp.toPx() * scale
                    val mark = Path()
                    // The dark mark is two quadratic strokes crossing diagonally. The other mark
                    // is two cubic curves that form a loop around the centre.
                    if (dark) {
                        mark.moveTo(point.x - markSize, point.y - markSize * 0.91f)
                        mark.quadraticTo(
                            point.x - markSize * 0.19f,
                            point.y - markSize * 0.32f,
                            point.x + markSize * 0.98f,
                            point.y + markSize,
                        )
                        mark.moveTo(point.x + markSize * 0.93f, point.y - markSize)
                        mark.quadraticTo(
                            point.x + markSize * 0.38f,
                            point.y - markSize * 0.18f,
                            point.x - markSize,
                            point.y + markSize * 0.96f,
                        )
                    } else {
                        mark.moveTo(point.x + markSize * 0.48f, point.y - markSize)
                        mark.cubicTo(
                            point.x - markSize,
                            point.y - markSize * 1.65f,
                            point.x - markSize * 1.45f,
                            point.y + markSize * 0.66f,
                            point.x - markSize * 0.4f,
                            point.y + markSize,
                        )
                        mark.cubicTo(
                            point.x + markSize * 1.1f,
                            point.y + markSize * 1.52f,
                            point.x + markSize * 1.53f,
                            point.y - markSize * 1.19f,
                            point.x + markSize * 0.26f,
                            point.y - markSize * 0.99f,
                        )
                    }
                    // A wider, faint stroke is drawn first and the solid stroke over it, which
                    // gives a soft edge.
                    drawPath(
                        path = mark,
                        color = ink.copy(alpha = 0.2f),
                        style = Stroke(width = stroke * 1.19f, cap = StrokeCap.Round),
                    )
                    drawPath(
                        path = mark,
                        color = ink,
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                }
                // Only the first and last cells are used, so the line assumes the list is ordered
                // along the line. A single cell yields a round dot.
                val start = winningLine.firstOrNull()
                val end = winningLine.lastOrNull()
                if (start != null && end != null) {
                    drawLine(
                        color = Color(0xFF19795C).copy(alpha = 0.83f),
                        start = start.point(),
                        end = end.point(),
                        strokeWidth = 2.7.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Пять в ряд", style = MaterialTheme.typography.labelLarge)
        // The button appears only after a move. It moves the anchor to that move and clears pan
        // while leaving the zoom as it is.
        if (lastCell != null) {
            TextButton(
                onClick = {
                    anchor = lastCell
                    pan = Offset.Zero
                },
            ) {
                Text("К последнему ходу")
            }
        }
    }
}
