/*
 * Draws one hand card in a lazy list and toggles it in the selection shared through MutableState.
 * A card is clickable only when canPlay is set and the rule for the player's current role allows
 * it.
 */
package ru.garsario.garsario.feature.games

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

internal class DurakItemContent(
    private val items: List<DurakCard>,
    private val defending: Boolean,
    private val defenseTarget: DurakCard?,
    private val openAttacks: List<DurakCard>,
    private val phase: String,
    private val slots: Int,
    private val attacking: Boolean,
    private val ranksOnTable: Set<String>,
    private val canPlay: Boolean,
    chosenCards: MutableState<Set<DurakCard>>,
    private val trumpSuit: CardSuit
) {
    // Выбранные карты хранятся в общем состоянии стола.
    private var chosenCards: Set<DurakCard> by chosenCards

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val card = items[index]
        val chosen = card in chosenCards
        // Chosen cards stay legal so that they can always be deselected.
        val legal = chosen || when {
            // With a target, only that attack counts; with no target, beating any open attack is
            // enough.
            defending -> defenseTarget?.let { card.beats(it, trumpSuit) }
                ?: openAttacks.any { card.beats(it, trumpSuit) }
            // With slots 2 and one 7 chosen, any 7 is legal; once two cards are chosen, nothing
            // else is.
            phase == "attack" -> chosenCards.size < slots &&
                (chosenCards.isEmpty() || chosenCards.first().rank == card.rank)
            attacking -> chosenCards.size < slots && card.rank in ranksOnTable
            else -> false
        }
        DurakFace(
            card, 57.dp, 80.dp,
            interactive = canPlay && legal,
            selected = chosen,
            onClick = if (canPlay && legal) ({
                chosenCards = when {
                    chosen -> chosenCards - card
                    // A defender holds one card at a time, so a new pick replaces the old one.
                    defending -> setOf(card)
                    else -> chosenCards + card
                }
            }) else null
        )
    }
}
