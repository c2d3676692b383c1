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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import ru.garsario.garsario.ui.platform.resourcePainter

/**
 * Стол подкидного дурака. Из `board`: `trump` (масть), `trumpCard`, `deckCount`, `hand` (карты
 * зрителя), `table` (`[{attack, defense}]`), `phase`, `attackerIndex`, `defenderIndex`, `slots`.
 * Ходы: `{type: "attack", cards}`, `{type: "defend", card, target}`, `{type: "take"}`,
 * `{type: "done"}`.
 */
@Composable
fun DurakTable(
    party: JsonObject,
    busy: Boolean,
    onMove: (JsonObject) -> Unit,
) {
    val board = objectAt(party, "board")
    val trump = CardSuit.entries.firstOrNull { it.code.toString() == text(board, "trump") } ?: return
    val hand = (board["hand"] as? JsonArray).orEmpty()
        .mapNotNull { durakCard((it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content) }
    val pairs = objects(board, "table").mapNotNull { pair ->
        DurakPair(durakCard(text(pair, "attack")) ?: return@mapNotNull null, durakCard(text(pair, "defense")))
    }
    val viewer = number(party, "viewerIndex")
    val defender = number(board, "defenderIndex")
    val phase = text(board, "phase").orEmpty()
    val active = text(party, "status") == "active" && viewer != null
    val defending = active && viewer == defender
    // В первом заходе ходит только атакующий, дальше подкидывают все, кроме отбивающегося.
    val attacking = active && !defending && (phase != "attack" || viewer == number(board, "attackerIndex"))
    val openAttacks = pairs.filter { it.defense == null }.map { it.attack }
    val ranksOnTable = pairs.flatMap { listOfNotNull(it.attack.rank, it.defense?.rank) }.toSet()
    val slots = (number(board, "slots") ?: (6 - pairs.size)).coerceAtLeast(0)
    val canPlay = active && !busy && (defending || attacking)
    // Выбор сбрасывается с каждым новым состоянием партии.
    val chosen = remember(party) { mutableStateOf(emptySet<DurakCard>()) }
    var target by remember(party) { mutableStateOf(openAttacks.singleOrNull()) }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            durakCard(text(board, "trumpCard"))?.let { DurakFace(it, 40.dp, 56.dp, interactive = false, selected = false, onClick = null) }
            Text("Козырь: ${trump.spoken} · в колоде ${number(board, "deckCount") ?: 0}")
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            pairs.forEach { pair ->
                Box(Modifier.size(76.dp, 100.dp)) {
                    val pick = defending && pair.defense == null
                    DurakFace(
                        pair.attack, 57.dp, 80.dp,
                        interactive = pick,
                        selected = pick && target == pair.attack,
                        onClick = if (pick) ({ target = pair.attack }) else null,
                    )
                    pair.defense?.let {
                        Box(Modifier.offset(18.dp, 20.dp)) { DurakFace(it, 57.dp, 80.dp, interactive = false, selected = false, onClick = null) }
                    }
                }
            }
        }
        if (hand.isNotEmpty()) {
            val item = DurakItemContent(
                hand, defending, target, openAttacks, phase, slots, attacking, ranksOnTable, canPlay, chosen, trump,
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(
                    count = hand.size,
                    key = ItemKey({ it.code }, hand),
                    contentType = ItemContentType(NullContentType, hand),
                ) { index -> with(item) { invoke(index) } }
            }
        }
        if (canPlay) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (defending) {
                val card = chosen.value.singleOrNull()
                val beaten = target ?: openAttacks.firstOrNull { card != null && card.beats(it, trump) }
                Button(
                    onClick = {
                        onMove(buildJsonObject { put("type", "defend"); put("card", card!!.code); put("target", beaten!!.code) })
                    },
                    enabled = card != null && beaten != null && card.beats(beaten, trump),
                ) { Text("Отбиться") }
                TextButton(onClick = { onMove(buildJsonObject { put("type", "take") }) }) { Text("Взять") }
            } else {
                Button(
                    onClick = {
                        onMove(buildJsonObject {
                            put("type", "attack")
                            putJsonArray("cards") { chosen.value.forEach { add(JsonPrimitive(it.code)) } }
                        })
                    },
                    enabled = chosen.value.isNotEmpty(),
                ) { Text(if (phase == "attack") "Ходить" else "Подкинуть") }
                if (phase != "attack") TextButton(onClick = { onMove(buildJsonObject { put("type", "done") }) }) { Text("Бито") }
            }
        }
    }
}

/** Лицо карты: достоинство и масть, у фигур — портрет; выбранная карта приподнята рамкой. */
@Composable
internal fun DurakFace(
    card: DurakCard,
    width: Dp,
    height: Dp,
    interactive: Boolean,
    selected: Boolean,
    onClick: (() -> Unit)?,
) {
    val shape = RoundedCornerShape(7.dp)
    Box(
        Modifier
            .offset(y = if (selected) (-8).dp else 0.dp)
            .size(width, height)
            .clip(shape)
            .background(Color(0xFFFBF7EE))
            .border(if (selected) 2.5.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else Color(0xFF8A8475), shape)
            .alpha(if (onClick == null || interactive) 1f else 0.55f)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .semantics { contentDescription = card.description },
    ) {
        card.portrait?.let {
            Image(resourcePainter(it), null, Modifier.padding(6.dp).size(width - 12.dp, height - 12.dp), contentScale = ContentScale.Crop)
        }
        Column(Modifier.padding(4.dp)) {
            Text(card.index, color = card.suit.color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Canvas(Modifier.size(12.dp)) {
                scale(size.width, size.height, pivot = androidx.compose.ui.geometry.Offset.Zero) {
                    drawPath(card.suit.silhouette, card.suit.color)
                }
            }
        }
    }
}
