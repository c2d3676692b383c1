/*
 * Draws a two-player backgammon party that arrives as JSON and turns the viewer's taps into JSON
 * commands passed to onMove. BackgammonTable reads the 24 point counts, legal moves, dice and
 * borne-off totals from the party and keeps two pieces of remembered state: the selected source
 * point and whether the die-choice menu is open. It renders the board as two rows of
 * BackgammonPoint triangles, and the dice as BackgammonDie faces. The flow runs in this order:
 * tapping an available point selects it as the source, which lights up that source's destinations,
 * and tapping a destination sends the move. Bear-off moves from the selected source go through a
 * button, or through a dropdown when more than one die can be used. Both pieces of state are
 * discarded whenever the party id or revision (or the other remember keys) change, so a selection
 * never outlives the server state it was made for.
 */
package ru.garsario.garsario.feature.games

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import ru.garsario.garsario.ui.platform.resourcePainter
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.semantics
import kotlin.math.abs
import kotlin.math.min

/**
 * Gold used for the outlines of the selected source and destination points, the ring on an
 * available point's top checker, the empty-destination dot and the die border.
 */
private val InlayGold = Color(0xFFECC27C)
/**
 * Dark base colour shared by the board background, the empty-destination marker and the bear-off
 * button.
 */
private val WalnutInk = Color(0xFF382018)

/**
 * Point counts are signed: BackgammonPoint draws a positive count as light checkers and a negative
 * one as dark, with the absolute value as the number of checkers.
 */
@Composable
fun BackgammonTable(
    party: JsonObject,
    busy: Boolean,
    onMove: (JsonObject) -> Unit,
) {
    val board = objectAt(party, "board")
    // Non-integer entries become 0 so they cannot shift later indices; if the array is not exactly
    // 24 long, the composable returns at once and draws nothing.
    val points = (board["points"] as? JsonArray)?.map { (it as? JsonPrimitive)?.intOrNull ?: 0 }.orEmpty()
        .takeIf { it.size == 24 } ?: return
    // A missing player list gives 0 players, which forces viewer to null below.
    val playerCount = (party["playerIds"] as? JsonArray)?.size ?: 0
    // Viewer is kept only when it is a real seat and also 0 or 1. Otherwise the user is treated as
    // a spectator: myTurn stays false and the board keeps its canonical orientation.
    val viewer = number(party, "viewerIndex")?.takeIf { it in 0 until playerCount && it in 0..1 }
    val turn = number(party, "turnIndex")
    val phase = text(board, "phase")
    val status = text(party, "status")
    // turnIndex may be null, but it can never equal a non-null viewer, so a missing turn means it
    // is not the viewer's turn.
    val myTurn = status == "active" && viewer != null && viewer == turn
    // Even when it is the viewer's turn, all point highlights and click targets switch off while a
    // command is in flight (busy).
    val canMove = myTurn && !busy
    // Legal moves are read only in the move phase, so during the roll phase no point is clickable.
    val legal = if (myTurn && phase == "move") {
        objects(board, "legalMoves").mapNotNull { item ->
            val from = number(item, "from")?.takeIf { it in 1..24 } ?: return@mapNotNull null
            val die = number(item, "die")?.takeIf { it in 1..6 } ?: return@mapNotNull null
            // Besides the rule below, a target that is present but out of range is also dropped.
            // For example, {"from":3,"die":4,"to":30} yields to == null, but item["to"] is not
            // JsonNull, so the entry is discarded.
            val to = number(item, "to")?.takeIf { it in 1..24 }
            // A missing target means bearing off, but only when it is sent as an explicit null.
            if (to == null && item["to"] != JsonNull) null else CheckerMove(from, to, die)
        }
    } else {
        emptyList()
    }
    // Keyed on party id, revision, viewer, turn and phase, so any new server revision (for example
    // after the viewer's own move) clears the selection.
    var source by remember(text(party, "id"), number(party, "revision"), viewer, turn, phase) {
        mutableStateOf<Int?>(null)
    }
    // Also keyed on source, so picking another checker closes an open die menu.
    var choosingDie by remember(text(party, "id"), number(party, "revision"), viewer, source) {
        mutableStateOf(false)
    }
    // Points from which at least one legal move starts; these are drawn as available and accept
    // taps.
    val sourcePoints = legal.map { it.from }.toSet()
    // With no selection this list is empty, because every kept move has a non-null from.
    val targets = legal.filter { it.from == source }
    // Bear-off moves have a null target and so never mark a board point.
    val targetPoints = targets.mapNotNull { it.to }.toSet()
    // One entry per die value. If both a 5 and a 6 can bear off from the source there are two
    // entries and the button opens a menu; a single entry sends the move directly.
    val bearingOffs = targets.filter { it.to == null }.distinctBy { it.die }
    val lastRoll = objectAt(board, "lastRoll")
    // Dice outside 1..6 or non-integer entries are skipped, not shown as blanks.
    val dice = (lastRoll["dice"] as? JsonArray).orEmpty()
        .mapNotNull { (it as? JsonPrimitive)?.intOrNull?.takeIf { value -> value in 1..6 } }
    val remaining = (board["remainingDice"] as? JsonArray).orEmpty()
        .mapNotNull { (it as? JsonPrimitive)?.intOrNull?.takeIf { value -> value in 1..6 } }
    // Kept as the raw array; each colour's total is read by index in the score row, and missing
    // entries count as 0.
    val borneOff = board["borneOff"] as? JsonArray
    // Branch order sets priority. Finished games are checked first (win when winnerIndex equals
    // the viewer, a loss when it differs, a neutral text for spectators or a missing winner), then
    // busy, then another player's turn, then the roll phase, then whether a source is selected.
    val caption = when {
        status == "finished" && number(party, "winnerIndex") == viewer && viewer != null ->
            "Вы выиграли"
        status == "finished" && number(party, "winnerIndex") != null && viewer != null ->
            "Соперник выиграл"
        status == "finished" || phase == "finished" -> "Партия завершена"
        busy -> "Ход отправляется…"
        // This branch also covers spectators and a null turn; any turn other than 0 is labelled as
        // the dark side.
        !myTurn ->
            "Ходят " + if (turn == 0) "светлые" else "тёмные"
        phase == "roll" -> "Ваш ход · бросьте кости"
        source == null -> "Ваш ход · выберите шашку"
        else -> "Выберите отмеченный пункт"
    }
    val boardShape = RoundedCornerShape(14.dp)
    Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
        Text(caption, style = MaterialTheme.typography.titleSmall)
        // Width is capped at 690dp and height follows from the 1.4 aspect ratio. The shadow comes
        // before clip so it is drawn outside the rounded edge.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(max = 690.dp)
                .fillMaxWidth()
                .aspectRatio(1.4f)
                .shadow(6.dp, boardShape)
                .clip(boardShape)
                .background(WalnutInk)
                .border(1.dp, Color(0xFF9F7147), boardShape),
        ) {
            // The wood texture is cropped to cover the whole board whatever its size.
            Image(
                painter = resourcePainter("games/game_smoked_walnut.webp"),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            // A translucent vertical gradient over the texture darkens the board towards the
            // bottom.
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color(0x17251B15),
                                Color(0x4D17110F),
                            ),
                        ),
                    ),
            )
            // Padding, then border, then padding again produces an inset frame line with a small
            // gap before the points.
            Column(
                modifier = Modifier
                    .matchParentSize()
                    .padding(8.dp)
                    .border(1.dp, Color(0x80E6B680), RoundedCornerShape(8.dp))
                    .padding(3.dp),
            ) {
                // Board point drawn at a canonical position, as seen from the viewer's side.
                fun facing(canonical: Int): Int = if (viewer == 1) 25 - canonical else canonical

                // The top row runs 13..24 left to right and the bottom row 12 down to 1, so
                // canonical 1 sits bottom-right, 12 bottom-left, 13 top-left and 24 top-right.
                for (top in listOf(true, false)) {
                    val canonicals = if (top) (13..24).toList() else (12 downTo 1).toList()
                    // Each row takes half the available height through weight(1f).
                    Row(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Before the seventh point of each row a thin bar strip is inserted,
                        // splitting the row into two groups of six.
                        canonicals.forEachIndexed { index, canonical ->
                            if (index == 6) {
                                Box(
                                    Modifier
                                        .width(9.dp)
                                        .fillMaxHeight()
                                        .background(
                                            Brush.horizontalGradient(
                                                listOf(Color(0x9D23110B), Color(0xC178452A), Color(0xBE27130D))
                                            )
                                        ),
                                )
                            }
                            // Counts are read with point - 1 because points are 1-based. For
                            // viewer 1, canonical 13 at the top-left shows point 12.
                            val point = facing(canonical)
                            BackgammonPoint(
                                point = point,
                                count = points[point - 1],
                                top = top,
                                alternate = index % 2 == 0,
                                source = source == point,
                                available = canMove && point in sourcePoints,
                                destination = canMove && point in targetPoints,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                            ) {
                                // A destination is handled before selection. If several moves from
                                // the source reach this point, only the first listed is sent.
                                val move = targets.firstOrNull { it.to == point }
                                when {
                                    // The command is built by CheckerMove.command() from the
                                    // move's fields.
                                    move != null -> onMove(move.command())
                                    // Tapping the selected source again deselects it, and tapping
                                    // another source switches the selection.
                                    point in sourcePoints -> source = if (source == point) null else point
                                    else -> source = null
                                }
                            }
                        }
                    }
                }
            }
        }
        // One panel per colour, index 0 light and 1 dark, with the viewer's own colour tagged.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (color in 0..1) {
                val value = (borneOff?.getOrNull(color) as? JsonPrimitive)?.intOrNull ?: 0
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(9.dp))
                        .padding(horizontal = 9.dp, vertical = 6.dp),
                ) {
                    val name = if (color == 0) "Светлые" else "Тёмные"
                    Text(
                        if (viewer == color) "$name · вы" else name,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The denominator is fixed at 15 checkers per side.
                    Text("Снято $value из 15", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The dice row appears only when the last roll holds valid dice. A playerIndex other than
        // 0, including a missing one, is labelled as the dark side's roll.
        if (dice.isNotEmpty()) {
            val rolledBy = number(lastRoll, "playerIndex")
            val name = if (rolledBy == 0) "Бросок светлых" else "Бросок тёмных"
            Row(
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                dice.forEach { BackgammonDie(value = it, modifier = Modifier.size(30.dp)) }
                Column {
                    Text(name, style = MaterialTheme.typography.labelMedium)
                    // Compared by content text, so both a JSON true and the string "true" show the
                    // no-moves line.
                    if ((lastRoll["passed"] as? JsonPrimitive)?.content == "true") {
                        Text("Нет доступных ходов", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // Unused dice are listed only while the game is active.
        if (remaining.isNotEmpty() && status == "active") {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Остались", style = MaterialTheme.typography.labelMedium)
                remaining.forEach { BackgammonDie(value = it, modifier = Modifier.size(23.dp)) }
            }
        }
        // Shown on the viewer's turn in the roll phase and disabled while busy; it sends
        // {"type":"roll"}.
        if (myTurn && phase == "roll") {
            Button(onClick = { onMove(buildJsonObject { put("type", "roll") }) }, enabled = canMove) { Text("Бросить кости") }
        }
        // Appears only when the selected source has bear-off moves, since bearingOffs comes from
        // targets.
        if (bearingOffs.isNotEmpty()) {
            Box {
                Button(
                    onClick = {
                        val move = bearingOffs.singleOrNull()
                        if (move != null) onMove(move.command()) else choosingDie = true
                    },
                    enabled = canMove,
                    colors = ButtonDefaults.buttonColors(containerColor = WalnutInk, contentColor = Color(0xFFFFE1AE)),
                ) { Text("Снять выбранную шашку") }
                // Expanded only while choosingDie and canMove both hold, so going busy hides the
                // menu even though the flag stays set.
                DropdownMenu(
                    choosingDie && canMove,
                    { choosingDie = false },
                ) {
                    // Each item closes the menu before sending its move.
                    bearingOffs.forEach { move ->
                        DropdownMenuItem(text = { Text("Кость ${move.die}") }, onClick = {
                            choosingDie = false
                            onMove(move.command())
                        })
                    }
                }
            }
        }
    }
}

// For viewer 1 the board is shown rotated by half a turn.
private fun backgammonTableFacing(viewerPlayer: Int?, rawPoint: Int): Int =
    if (viewerPlayer == 1) (rawPoint + 11) % 24 + 1 else rawPoint

// Draws one pip at the given fraction of the die's size: a light rim shifted down, then the dark pip.
private fun drawDiePip(canvas: DrawScope, x: Float, y: Float) {
    // The centre comes from fractions of the canvas, while the radius below uses width alone, so a
    // non-square canvas keeps round pips.
    val c = Offset(canvas.size.width * x, canvas.size.height * y)
    val r = canvas.size.width * 0.075f
    // A half-dp downward offset, so the larger light circle shows only below the dark pip.
    val shadow = Offset(0f, with(canvas) { 0.5.dp.toPx() })
    // Drawn first at 1.19 times the radius, so the dark pip covers all of it except the shifted
    // lower rim.
    canvas.drawCircle(Color(0xA0_FF_FD_F4), r * 1.19f, c + shadow)
    canvas.drawCircle(Brush.radialGradient(listOf(Color(0xFF_27_1E_1A), Color(0xFF_43_30_26)), c, r), r, c)
}

// Clicking the selected source clears it; otherwise the single move to this point is made,
// or the point becomes the source if a checker may start there.
private fun handlePointClick(targets: List<CheckerMove>, point: Int, onMove: (JsonObject) -> Unit, sources: Set<Int>, source: MutableState<Int?>) {
    // singleOrNull yields null when two or more moves reach the point, so such a tap sends
    // nothing.
    val target = targets.singleOrNull { it.to == point }
    // The deselect check runs first, so tapping the selected source never sends a move even if
    // that point is also a target.
    if (source.value == point) source.value = null else if (target != null) onMove(target.command()) else if (point in sources) source.value = point
}

/**
 * Emits one dropdown item per bear-off move; choosing an item clears the flag and then sends that
 * move.
 */
@Composable
private fun ColumnScope.backgammonMenuItems(
    bearing: List<CheckerMove>,
    choosingDie: MutableState<Boolean>,
    onMove: (JsonObject) -> Unit,
) {
    bearing.forEach { move ->
        val choose = remember(choosingDie, onMove, move) { { choosingDie.value = false; onMove(move.command()) } }
        // Each item shows a small die face with that die's value beside the text.
        DropdownMenuItem(
            text = { Row(verticalAlignment = Alignment.CenterVertically) {
                BackgammonDie(move.die, Modifier.size(24.dp))
                Spacer(Modifier.width(8.dp))
                Text("Использовать ${move.die}")
            } },
            onClick = choose,
        )
    }
}

/**
 * The selected property is set only for the source; other points leave it unset rather than false.
 */
private fun pointSemantics(label: String, source: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label
    if (source) semantics.selected = true
}

/**
 * Draws one triangular point with up to five checkers and its highlights. It is clickable only
 * when available or a destination, and with no ripple, so feedback comes solely from the gold
 * markings.
 */
@Composable
private fun BackgammonPoint(
    point: Int,
    count: Int,
    top: Boolean,
    alternate: Boolean,
    source: Boolean,
    available: Boolean,
    destination: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The sign only picks the colour; the stack height uses the magnitude.
    val checkerCount = abs(count)
    Box(
        modifier = modifier
            .aspectRatio(0.48f)
            .clickable(
                enabled = available || destination,
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onClick = onClick,
            ),
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            // Top points have their base near the top edge and tip near the bottom; bottom points
            // are the reverse, so the two rows face each other.
            val baseY = if (top) size.height * 0.125f else size.height * 0.875f
            val tipY = if (top) size.height * 0.91f else size.height * 0.09f
            val triangle = Path().apply {
                moveTo(size.width * 0.025f, baseY)
                lineTo(size.width * 0.5f, tipY)
                lineTo(size.width * 0.975f, baseY)
                close()
            }
            val shades = if (alternate) {
                listOf(Color(0xB7836652), Color(0xC0523A2C))
            } else {
                listOf(Color(0xC0553B33), Color(0xAD30241F))
            }
            // The fill gradient runs diagonally from the base's left end to the tip's right side.
            drawPath(
                triangle,
                Brush.linearGradient(shades, start = Offset(0f, baseY), end = Offset(size.width, tipY)),
            )
            drawPath(triangle, Color(0x6C211911), style = Stroke(1.dp.toPx()))
            drawPath(triangle, Color(0x35D3AC83), style = Stroke(0.4.dp.toPx()))
            // Destinations get a stronger gold wash than the selected source (0.2 against 0.1
            // alpha), and both get a gold outline.
            if (source || destination) {
                drawPath(triangle, InlayGold.copy(alpha = if (destination) 0.2f else 0.1f))
                drawPath(triangle, InlayGold, style = Stroke(1.2.dp.toPx()))
            }

            // Checkers are stacked from the base of the point towards its tip, at most five drawn.
            val radius = min(size.width * 0.43f, size.height * 0.074f)
            // Stacking moves downward from the base for top points and upward for bottom points.
            val direction = if (top) 1f else -1f
            // A stack larger than five still shows five checkers, with no count label. The first
            // centre is 1.17 radii from the base and each next one 1.72 radii further, so
            // neighbouring checkers overlap slightly.
            repeat(min(checkerCount, 5)) { index ->
                val center = Offset(size.width / 2f, baseY + direction * radius * (1.17f + 1.72f * index))
                // Positive counts are light checkers and negative ones dark.
                val light = count > 0
                // Drop shadow
                drawCircle(
                    Color(0xA415100D),
                    radius = radius + 0.7.dp.toPx(),
                    center = center + Offset(0f, 1.6.dp.toPx()),
                )
                // The bevel gradient runs corner to corner across the checker's bounding square.
                val bevel = if (light) {
                    listOf(Color(0xFFF8E8CE), Color(0xFF9F7954))
                } else {
                    listOf(Color(0xFFAF8872), Color(0xFF30201B))
                }
                drawCircle(
                    Brush.linearGradient(
                        bevel,
                        start = center - Offset(radius, radius),
                        end = center + Offset(radius, radius),
                    ),
                    radius = radius,
                    center = center,
                )
                // The face highlight is centred up and to the left of the checker's centre, on a
                // disc 0.89 times the checker radius.
                val face = if (light) {
                    listOf(Color(0xFFFFFFF3), Color(0xFFECE0C4), Color(0xFFB89467))
                } else {
                    listOf(Color(0xFFAE8B71), Color(0xFF75533F), Color(0xFF34251F))
                }
                drawCircle(
                    Brush.radialGradient(
                        face,
                        center = center - Offset(radius * 0.26f, radius * 0.36f),
                        radius = radius * 1.43f,
                    ),
                    radius = radius * 0.89f,
                    center = center,
                )
                // Two thin concentric rings at 0.73 and 0.64 of the radius form the checker's
                // inner groove.
                drawCircle(
                    if (light) Color(0xD3B28B64) else Color(0xB83C2B23),
                    radius = radius * 0.73f,
                    center = center,
                    style = Stroke(0.7.dp.toPx()),
                )
                drawCircle(
                    if (light) Color(0xABFFF8E3) else Color(0xA5C5A388),
                    radius = radius * 0.64f,
                    center = center,
                    style = Stroke(0.5.dp.toPx()),
                )
                // Only the last drawn checker, the fifth in a taller stack, gets the gold ring on
                // an available point.
                if (index == min(checkerCount, 5) - 1 && available) {
                    drawCircle(InlayGold, radius = radius, center = center, style = Stroke(1.4.dp.toPx()))
                }
            }
            // An empty destination gets a dot where a first checker would sit (1.2 radii from the
            // base), since there is no checker to highlight.
            if (destination && checkerCount == 0) {
                val marker = Offset(size.width / 2f, baseY + direction * radius * 1.2f)
                drawCircle(WalnutInk.copy(alpha = 0.75f), radius = radius * 0.56f, center = marker)
                drawCircle(InlayGold, radius = radius * 0.3f, center = marker)
            }
        }
    }
}

/**
 * Draws a rounded die face with its pips and a content description giving the value; callers pass
 * values already limited to 1..6.
 */
@Composable
private fun BackgammonDie(
    value: Int,
    modifier: Modifier,
) {
    Box(
        modifier = modifier
            .semantics {
                contentDescription = "Кость: $value"
            }
            .clip(RoundedCornerShape(9.dp))
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(Color(0xFFFFFDF0), Color(0xFFFFF8EB), Color(0xFFE7D39C)),
                ),
                shape = RoundedCornerShape(9.dp),
            )
            .border(2.dp, InlayGold, RoundedCornerShape(9.dp))
            .padding(8.dp),
    ) {
        // The pip canvas sits inside the 8dp padding, so the pip fractions refer to the inner
        // face.
        Canvas(Modifier.fillMaxSize()) {
            // Draws one pip at a position given as fractions of the die face.
            fun pip(x: Float, y: Float) {
                drawCircle(
                    Color(0xFF171006),
                    radius = size.minDimension * 0.072f,
                    center = Offset(size.width * x, size.height * y),
                )
            }
            // Pips are built up in layers: odd values add the centre, 2 and above one diagonal, 4
            // and above the other diagonal, and 6 the two middle side pips. For example, 5 is the
            // centre plus four corners and 3 is the centre plus one diagonal.
            if (value % 2 == 1) pip(0.5f, 0.5f)
            if (value >= 2) {
                pip(0.27f, 0.27f)
                pip(0.73f, 0.73f)
            }
            if (value >= 4) {
                pip(0.73f, 0.27f)
                pip(0.27f, 0.73f)
            }
            if (value == 6) {
                pip(0.27f, 0.5f)
                pip(0.73f, 0.5f)
            }
        }
    }
}
