/*
 * Renders the game-room UI for a chat: a drawn dice icon, a tile that opens one game kind, and a
 * party panel built from a server JSON party object. Party works out the viewer's seat, whose turn
 * it is and the result, and from these picks a status line, player chips, lobby buttons or the
 * kind's board. Every user action goes out through act as an action name plus an optional JSON
 * payload, and board moves are always sent as "moves". Leaving a running party first needs a
 * confirm dialog, whose open flag is kept per party id.
 */
package ru.garsario.garsario.feature.games

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.platform.resourcePainter

/** Two tilted dice: an outlined four and a filled three. */
@Composable fun GameDiceIcon(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(26.dp)) {
        // Both dice use this side length, so for a 26dp canvas a die is about 15.1dp wide with
        // about 3.6dp corners (24% of the side).
        val side = size.minDimension * .58f
        val r = CornerRadius(side * .24f, side * .24f)
        // The first die is tilted 15 degrees anticlockwise about a point inside itself, so it
        // stays near the top-left corner.
        rotate(-15f, pivot = Offset(side * .62f, side * .72f)) {
            val top = Offset(side * .12f, side * .10f)
            drawRoundRect(color, topLeft = top, size = Size(side, side), cornerRadius = r, style = Stroke(1.65.dp.toPx()))
            // Four pips sit at 27% and 73% on each axis, which gives the four face.
            listOf(.27f, .73f).forEach { x -> listOf(.27f, .73f).forEach { y -> drawCircle(color, side * .08f, top + Offset(side * x, side * y)) } }
        }
        rotate(13f, pivot = Offset(size.width * .69f, size.height * .68f)) {
            // This anchors the second die to the bottom-right: its right edge is 0.07 of a side
            // inside the canvas and its bottom edge is 0.03 of a side inside.
            val top = Offset(size.width - side * 1.07f, size.height - side * 1.03f)
            drawRoundRect(color, topLeft = top, size = Size(side, side), cornerRadius = r)
            listOf(.26f to .30f, .50f to .50f, .74f to .70f).forEach { (x, y) ->
                drawCircle(Color(0xFF727477), side * .09f, top + Offset(side * x, side * y), blendMode = BlendMode.SrcOver)
            }
        }
    }
}

/**
 * The when has no else branch, so adding an entry to ChatGameKind will not compile until it has a
 * texture path.
 */
val ChatGameKind.texture: String get() = when (this) { ChatGameKind.Gomoku -> "games/game_notebook_fiber.webp"; ChatGameKind.Backgammon -> "games/game_smoked_walnut.webp"; ChatGameKind.Durak -> "games/game_wool_baize.webp" }
/**
 * Glyph colour drawn over that kind's texture in GameTile.
 */
private val ChatGameKind.tint: Color get() = when (this) { ChatGameKind.Gomoku -> Color(0xFF263568); ChatGameKind.Backgammon -> Color(0xFFFFE0B2); ChatGameKind.Durak -> Color(0xFFD8F2E4) }

@Composable fun GameTile(kind: ChatGameKind, secondary: String, enabled: Boolean, open: () -> Unit) {
    val line = MaterialTheme.colorScheme.outlineVariant
    // Clipping comes before background and border so both follow the 17dp rounded shape; padding
    // comes after clickable, so the whole tile, padding included, takes the tap.
    Row(Modifier.fillMaxWidth().heightIn(min = 70.dp).clip(RoundedCornerShape(17.dp)).background(MaterialTheme.colorScheme.surfaceContainerLow).border(1.dp, line.copy(.55f), RoundedCornerShape(17.dp)).clickable(enabled, onClick = open).padding(9.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(51.dp).clip(RoundedCornerShape(13.dp)), Alignment.Center) {
            Image(resourcePainter(kind.texture), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            Text(kind.glyph, color = kind.tint, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) { Text(kind.label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium); Text(secondary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        Icon(XionIcons.arrowForward, null, Modifier.padding(horizontal = 4.dp), MaterialTheme.colorScheme.primary)
    }
}
@Composable fun Party(party: JsonObject, kind: ChatGameKind, myId: String?, busy: Boolean, invite: (String) -> Unit, act: (String, JsonObject?) -> Unit) {
    val board = party["board"] as? JsonObject
    // me is the viewer's seat index, or null when the viewer is not seated.
    val ids = party.playerIds(); val me = party.number("viewerIndex"); val status = party.text("status")
    val waiting = status == "waiting"; val active = status == "active"
    // When the server omits a limit, both limits fall back to 2 players.
    val max = party.number("maxPlayers") ?: 2; val min = party.number("minPlayers") ?: 2
    val turn = party.number("turnIndex"); val winner = party.number("winnerIndex")
    // The loser is read from the board's result object and is used only for Durak.
    val loser = board?.objectAt("result")?.number("loserIndex")
    val reason = party.text("finishReason")
    // Branch order sets priority: lobby, then running, then cancelled, then finish reasons before
    // winners. For example, a finished party with winnerIndex 1 and viewerIndex 1 shows "Вы
    // победили!", and one with no known reason, loser or winner shows a draw.
    val message = when {
        waiting -> "Ожидает игроков · ${ids.size} / $max"
        active && me != null && turn == me -> "Ваш ход"
        active && turn != null -> "Ходит ${party.playerLabel(turn)}"
        active -> "Партия идёт"
        status == "cancelled" -> "Партия отменена"
        reason == "revision_limit" -> "Достигнут предел ходов"
        // The condition has already checked that resignedIndex is present, so requireNotNull does
        // not throw here.
        reason == "resigned" && party.number("resignedIndex") != null -> "${party.playerLabel(requireNotNull(party.number("resignedIndex")))} · выход из партии"
        loser != null && kind == ChatGameKind.Durak -> "Дурак · ${party.playerLabel(loser)}"
        winner != null && winner == me -> "Вы победили!"
        winner != null -> "Победа · ${party.playerLabel(winner)}"
        else -> "Ничья"
    }
    // Keyed by the party id, so a different party starts with the dialog closed.
    var confirmResign by remember(party.text("id")) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(11.dp), horizontalAlignment = Alignment.Start) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Brush.horizontalGradient(listOf(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.surfaceContainerHigh))).border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(16.dp)).padding(13.dp)) {
            Text(message, color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(7.dp))
            // One chip per seat index; the dot is highlighted only for the seat whose turn it is,
            // and only while the party is active.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { ids.indices.forEach { index -> Row(Modifier.background(MaterialTheme.colorScheme.surface.copy(.56f), CircleShape).padding(horizontal = 9.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(6.dp).background(if (active && turn == index) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, CircleShape)); Spacer(Modifier.width(7.dp)); Text(party.playerLabel(index), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1) } } }
        }
        if (waiting) {
            // Joining is offered only to an unseated viewer while seats remain: with 1 of 2 seats
            // taken the button shows, with 2 of 2 it does not.
            if (me == null && ids.size < max) Button(onClick = { act("join", null) }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("Пойти за столик") }
            // The host controls appear only when the viewer's id equals hostUserId; a null myId
            // never matches.
            if (myId != null && party.text("hostUserId") == myId) {
                // An explicit start is shown only for Durak, and it stays disabled until at least
                // min players are seated.
                if (kind == ChatGameKind.Durak) Button(onClick = { act("start", null) }, modifier = Modifier.fillMaxWidth(), enabled = !busy && ids.size >= min) { Text("Начать игру") }
                OutlinedButton(onClick = { invite(kind.label) }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("Пригласить") }
            }
            if (me != null) TextButton(onClick = { act("leave", null) }, enabled = !busy) { Text("Выйти из ожидания") }
        } else if (board != null) {
            // Any non-waiting party that has a board shows the board for its kind, finished
            // parties included; each board's payload is sent as a "moves" action.
            when (kind) { ChatGameKind.Gomoku -> NotebookBoard(party, busy) { act("moves", it) }; ChatGameKind.Backgammon -> BackgammonTable(party, busy) { act("moves", it) }; ChatGameKind.Durak -> DurakTable(party, busy) { act("moves", it) } }
            // The button only opens the confirm dialog; the resign action is sent from the dialog.
            if (active && me != null) TextButton(onClick = { confirmResign = true }, enabled = !busy) { Text("Покинуть партию", Modifier.semantics { contentDescription = "Покинуть партию и завершить поединок поражением" }) }
        } else if (active) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    // Both dialog buttons close the dialog, and only the confirm button then sends "resign".
    if (confirmResign) AlertDialog(onDismissRequest = { confirmResign = false }, confirmButton = { TextButton(onClick = { confirmResign = false; act("resign", null) }) { Text("Покинуть") } }, dismissButton = { TextButton(onClick = { confirmResign = false }) { Text("Остаться") } }, title = { Text("Покинуть партию?") }, text = { Text("Выход завершит поединок поражением. Результат сохранится на сервере.") })
}

/**
 * A missing playerIds array gives an empty list, and entries that are not JSON strings are
 * dropped.
 */
fun JsonObject.playerIds(): List<String> = ((this["playerIds"] as? JsonArray).orEmpty()).filterIsInstance<JsonPrimitive>().filter(JsonPrimitive::isString).map(JsonPrimitive::content)
/**
 * Resolves a seat to a label: the viewer's own seat gives "Вы"; otherwise it uses the name of the
 * player whose id matches that seat, and a missing or blank name falls back to a 1-based number,
 * so index 2 gives "Игрок 3".
 */
fun JsonObject.playerLabel(index: Int): String {
    val myIndex = number("viewerIndex")
    if (myIndex != null && index == myIndex) return "Вы"
    val id = playerIds().getOrNull(index)
    return objects("players").firstOrNull { it.text("id") == id }?.text("name")?.takeIf(String::isNotBlank) ?: "Игрок ${index + 1}"
}
/**
 * Matches the "kind" text against each entry's wire value; a missing or unknown kind gives null.
 */
fun JsonObject.kind(): ChatGameKind? = ChatGameKind.entries.firstOrNull { it.wire == text("kind") }
