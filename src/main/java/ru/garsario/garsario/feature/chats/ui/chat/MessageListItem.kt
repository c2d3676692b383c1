/*
 * Renders one row of the chat message list from inside a lazy list item. List-wide data (rows,
 * fresh keys, reported keys, UI state, callbacks) is fixed when the object is built, and invoke is
 * then called once per item index. It looks up the row, builds the item's appear and placement
 * animation, then branches on the row kind to the typing, message, day-header or loader content.
 * Message rows are first checked against the reported set and the list's visible items before
 * being handed to ChatMessageRowContent.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.ui.ReportedMessagePlaceholder

/**
 * One row of the message list: typing indicator, message bubble (or its
 * reported placeholder), day header or the older-messages loader.
 */
internal class MessageListItem(
    private val items: List<ChatRow>,
    private val motion: Boolean,
    private val freshKeys: Set<String>,
    private val colors: BubbleColors,
    private val state: ChatUiState,
    private val reported: Set<String>,
    private val listState: LazyListState,
    private val selecting: Boolean,
    private val actions: BubbleActions,
    private val myId: String,
    private val maxBubbleWidth: Float,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val row = items[index]
        // Fresh rows fade in and rows glide into place while fresh rows exist,
        // but only when motion is enabled. Rows never fade out.
        val across = if (motion && freshKeys.isNotEmpty()) tween<IntOffset>(durationMillis = 200) else null
        // animateItem is a LazyItemScope extension, so the scope passed in must be the one of the
        // item being composed.
        val rowOuterModifier = with(scope) {
            // Example: with motion on and freshKeys = {"a"}, row "a" fades in and row "b" only
            // glides, both over 200 ms; with freshKeys empty, rows neither fade nor glide.
            Modifier.animateItem(
                fadeInSpec = if (motion && row.key in freshKeys) tween(durationMillis = 200) else null,
                placementSpec = across,
                fadeOutSpec = null,
            )
        }

        Box(
            modifier = rowOuterModifier,
            contentAlignment = Alignment.TopStart,
        ) { when (row) {
            is ChatRow.Typing -> {
                // A chat counts as a group only when it is not flagged direct and its type is not
                // "direct"; either one alone makes it direct.
                val isGroup = !state.info.direct && state.info.type != "direct"
                TypingRow(
                    row = row,
                    colors = colors,
                    group = isGroup,
                )
            }
            is ChatRow.Message ->
                if (ReportKeys.key(ReportTargetType.Message, row.message.id) in reported) {
                    // Hidden after the user reported it.
                    ReportedMessagePlaceholder()
                } else {
                    // Share this message's reply-quote context with the row's
                    // content, but only while the row is visible in the list.
                    val quoteContext = LocalChatQuoteContext.current
                    // derivedStateOf re-reads layout info on scroll but only triggers
                    // recomposition when the boolean flips; keying on row.key rebuilds it when
                    // this slot shows a different row.
                    val visible by remember(listState, row.key) {
                        derivedStateOf {
                            // This finds the row only if the lazy list's item keys equal
                            // ChatRow.key.
                            listState.layoutInfo.visibleItemsInfo.any { it.key == row.key }
                        }
                    }
                    // Rows scrolled off screen pass null, so their content sees no quote context.
                    CompositionLocalProvider(
                        LocalChatQuoteContext provides
                            if (visible) quoteContext else null,
                    ) {
                        // maxBubbleWidth arrives as a plain Float and becomes Dp only here.
                        ChatMessageRowContent(
                            row = row,
                            state = state,
                            myId = myId,
                            selecting = selecting,
                            colors = colors,
                            maxBubbleWidth = maxBubbleWidth.dp,
                            actions = actions,
                        )()
                    }
                }
            is ChatRow.Day -> DayHeader(
                row = row,
                selecting = selecting,
                actions = actions,
            )
            ChatRow.Loader -> OlderLoader()
        }
        }
    }
}
