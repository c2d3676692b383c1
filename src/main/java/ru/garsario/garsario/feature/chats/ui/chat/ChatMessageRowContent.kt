/*
 * Holds everything one lazy-list item needs and draws it as a message row when the item content
 * calls it.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/** Контент строки сообщения (lazy itemContent): [MessageRowItem] с параметрами. */
internal class ChatMessageRowContent(
  private val row: ChatRow,
  private val state: ChatUiState,
  private val myId: String,
  private val selecting: kotlin.Boolean,
  private val colors: BubbleColors,
  private val maxBubbleWidth: Dp,
  private val actions: BubbleActions,
) {
  @Composable
  operator fun invoke() {
    // The cast throws for non-message rows and smart-casts row for row.message below. The
    // highlight flag is true only while highlightOn is set and the ids match: with highlightId
    // "m1", only the row whose message.id is "m1" is highlighted.
    MessageRowItem(
        row as ChatRow.Message,
        state.info,
        myId,
        selecting,
        state.highlightOn && row.message.id == state.highlightId,
        colors,
        maxBubbleWidth,
        actions,
    )
  }
}
