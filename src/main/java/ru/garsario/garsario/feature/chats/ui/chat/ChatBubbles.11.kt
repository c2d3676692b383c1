package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.feature.chats.data.ChatMessage

// Bubble body drawn with the bubble's foreground as the local content color.
@Composable
private fun bubbleContentWithColor(
    outer: Modifier,
    actions: BubbleActions,
    m: ChatMessage,
    autumnAnchor: Modifier,
    maxWidth: Dp,
    framed: Boolean,
    autumn: Boolean,
    shape: BubbleShape,
    bg: Color,
    fg: Color,
    mine: Boolean,
    colors: BubbleColors,
    interactive: Boolean,
    failedPending: Boolean,
    stretchText: Boolean,
    showName: Boolean,
    inner: Modifier,
    linkContent: HeonLinkContent,
    youtube: Boolean,
    hasText: Boolean,
    text: String,
    row: ChatRow.Message,
    meta: Color,
    visual: Boolean,
    myId: String,
) {
    // Text without an explicit color, such as the author name, takes fg from here.
    CompositionLocalProvider(LocalContentColor provides fg) {
        // Framed bubbles skip the maxWidth cap; every other bubble is limited to maxWidth.
        Box(
            modifier = outer
                .then(if (autumn) autumnAnchor else Modifier)
                .then(
                    if (framed) Modifier else Modifier.widthIn(max = maxWidth),
                ),
        ) {
            // With autumn and interactive together the column paints no background, so the bubble
            // color shows only when one of them is false.
            Column(
                modifier = inner
                    .then(if (stretchText) Modifier.fillMaxWidth() else Modifier)
                    .background(
                        if (autumn && interactive) Color.Transparent else bg,
                        shape.shape,
                    ),
            ) {
                if (showName) {
                    Text(
                        text = m.authorName,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(bottom = 1.dp),
                    )
                }
                if (m.replyTo != null) {
                    Quote(m, fg, colors.accent, interactive, actions)
                    Spacer(Modifier.height(3.dp))
                }
                if (hasText) {
                    // Links in the text respond only when the bubble is interactive and not
                    // failedPending.
                    MessageText(text, fg, colors.link, interactive && !failedPending)
                }
                // The footer is always drawn, even when there is no text or quote.
                Footer(row, meta, colors, Modifier, visual)
            }
        }
    }
}

@Composable
private fun bubbleForwardButton(actions: BubbleActions, m: ChatMessage) {
    // The click lambda is remembered per actions and m, so it is rebuilt only when either changes.
    MediaForwardButton(
        onClick = remember(actions, m) { { actions.onForward(m) } },
    )
}

@Composable
private fun bubbleInnerFirst(bubble: @Composable (Modifier) -> Unit) {
    bubble(Modifier)
}

@Composable
private fun bubbleInnerSecond(bubble: @Composable (Modifier) -> Unit) {
    bubble(Modifier)
}

/**
 * The layout result is discarded.
 */
private fun ignoreTextLayout(it: TextLayoutResult) = Unit

private fun reactionsSemantics(emoji: String, users: List<*>, semantics: SemanticsPropertyReceiver) {
    // The description carries the reaction and users.size; three users give a count of 3.
    semantics.contentDescription = "Реакция $emoji: ${users.size}"
}
