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
import kotlinx.serialization.json.content
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import ru.garsario.garsario.ui.platform.resourcePainter

private val InlayGold = Color(0xFFECC27C)
private val WalnutInk = Color(0xFF382018)

@Composable
fun BackgammonTable(
    party: JsonObject,
    busy: Boolean,
    onMove: (JsonObject) -> Unit,
) {
    val board = objectAt(party, "board")
    // Fewer or more than 24 points draws nothing at all. Entries that are not integers count as 0.
    val points = (board["points"] as? JsonArray)?.map { (it as? JsonPrimitive)?.intOrNull ?: 0 }.orEmpty()
        .takeIf { it.size == 24 } ?: return
    val playerCount = (party["playerIds"] as? JsonArray)?.size ?: 0
    // Only seats 0 and 1 that are inside the player list count as a viewer. Anyone else watches
    // with a null viewer and can never move.
    val viewer = number(party, "viewerIndex")?.takeIf { it in 0 until playerCount && it in 0..1 }
    val turn = number(party, "turnIndex")
    val phase = text(board, "phase")
    val status = text(party, "status")
    val myTurn = status == "active" && viewer != null && viewer == turn
    val canMove = myTurn && !busy
    // Legal moves are read only on the viewer's own turn in the move phase. Entries with an
    // out-of-range source or die are dropped.
    val legal = if (myTurn && phase == "move") {
        objects(board, "legalMoves").mapNotNull { item ->
            val from = number(item, "from")?.takeIf { it in 1..24 } ?: return@mapNotNull null
            val die = number(item, "die")?.takeIf { it in 1..6 } ?: return@mapNotNull null
            val to = number(item, "to")?.takeIf { it in 1..24 }
            // A missing target means bearing off, but only when it is sent as an explicit null.
            if (to == null && item["to"] != JsonNull) null else CheckerMove(from, to, die)
        }
    } else {
        emptyList()
    }
    // The selected checker is cleared whenever the party, its revision, the seat, the turn or the
    // phase changes, so a stale selection never survives a server update.
    var source by remember(text(party, "id"), number(party, "revision"), viewer, turn, phase) {
        mutableStateOf<Int?>(null)
    }
    // This also depends on source, so picking another checker closes an open die menu.
    var choosingDie by remember(text(party, "id"), number(party, "revision"), viewer, source) {
        mutableStateOf(false)
    }
    val sourcePoints = legal.map { it.from }.toSet()
    val targets = legal.filter { it.from == source }
    val targetPoints = targets.mapNotNull { it.to }.toSet()
    // Bearing-off moves are kept once per die value, so the menu never lists the same die twice.
    val bearingOffs = targets.filter { it.to == null }.distinctBy { it.die }
    val lastRoll = objectAt(board, "lastRoll")
    val dice = (lastRoll["dice"] as? JsonArray).orEmpty()
        .mapNotNull { (it as? JsonPrimitive)?.intOrNull?.takeIf { value -> value in 1..6 } }
    val remaining = (board["remainingDice"] as? JsonArray).orEmpty()
        .mapNotNull { (it as? JsonPrimitive)?.intOrNull?.takeIf { value -> value in 1..6 } }
    val borneOff = board["borneOff"] as? JsonArray
    val caption = when {
        // Order matters here. A win for the viewer is checked before a win for the other side, and
        // spectators fall through to the generic finished caption.
        status == "finished" && number(party, "winnerIndex") == viewer && viewer != null ->
            "Вы выиграли"
        status == "finished" && number(party, "winnerIndex") != null && viewer != null ->
            "Соперник выиграл"
        status == "finished" || phase == "finished" -> "Партия завершена"
        busy -> "Ход отправляется…"
        !myTurn ->
            "Ходят " + if (turn == 0) "светлые" else "тёмные"
        phase == "roll" -> "Ваш ход · бросьте кости"
        source == null -> "Ваш ход · выберите шашку"
        else -> "Выберите отмеченный пункт"
    }
    val boardShape = RoundedCornerShape(14.dp)
    Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
        Text(caption, style = MaterialTheme.typography.titleSmall)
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
            Image(
                painter = resourcePainter("games/game_smoked_walnut.webp"),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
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
            Column(
                modifier = Modifier
                    .matchParentSize()
                    .padding(8.dp)
                    .border(1.dp, Color(0x80E6B680), RoundedCornerShape(8.dp))
                    .padding(3.dp),
            ) {
                // Board point drawn at a canonical position, as seen from the viewer's side.
                fun facing(canonical: Int): Int = if (viewer == 1) 25 - canonical else canonical

                for (top in listOf(true, false)) {
                    // The top row runs 13 to 24 left to right and the bottom row runs 12 down to
                    // 1. Together they form one U-shaped track.
                    val canonicals = if (top) (13..24).toList() else (12 downTo 1).toList()
                    Row(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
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
                            // facing maps 1..24 onto 1..24, so point - 1 below is always a valid
                            // index into points.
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
                                // A tap on a target always sends the move, even if that point also
                                // holds a movable checker. A tap on the selected source deselects
                                // it, and any other tap clears the selection.
                                val move = targets.firstOrNull { it.to == point }
                                when {
                                    move != null -> onMove(move.command())
                                    point in sourcePoints -> source = if (source == point) null else point
                                    else -> source = null
                                }
                            }
                        }
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (color in 0..1) {
                // A missing or non-numeric borne-off entry is shown as 0.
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
                    Text("Снято $value из 15", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        if (dice.isNotEmpty()) {
            val rolledBy = number(lastRoll, "playerIndex")
            // A roll with no player index, or any index other than 0, is labelled as the dark
            // side's roll.
            val name = if (rolledBy == 0) "Бросок светлых" else "Бросок тёмных"
            Row(
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                dice.forEach { BackgammonDie(value = it, modifier = Modifier.size(30.dp)) }
                Column {
                    Text(name, style = MaterialTheme.typography.labelMedium)
                    // Comparing content to "true" matches both a JSON boolean true and the string
                    // "true".
                    if ((lastRoll["passed"] as? JsonPrimitive)?.content == "true") {
                        Text("Нет доступных ходов", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        if (remaining.isNotEmpty() && status == "active") {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Остались", style = MaterialTheme.typography.labelMedium)
                remaining.forEach { BackgammonDie(value = it, modifier = Modifier.size(23.dp)) }
            }
        }
        if (myTurn && phase == "roll") {
            // The button stays visible while a move is in flight but is disabled, because canMove
            // is false while busy.
            Button(onClick = { onMove(buildJsonObject { put("type", "roll") }) }, enabled = canMove) { Text("Бросить кости") }
        }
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
                DropdownMenu(
                    choosingDie && canMove,
                    { choosingDie = false },
                ) {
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
