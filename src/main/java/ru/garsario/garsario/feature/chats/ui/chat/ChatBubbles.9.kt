package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.MessageAttachments
import ru.garsario.garsario.ui.motion.contextAnchor103

// Reports where the bubble sits in the window so the context menu can anchor to it.
private fun reportContextAnchor(actions: BubbleActions, m: ChatMessage, coordinates: LayoutCoordinates) {
    // The anchor is built from window bounds, not local ones, so it matches where the bubble
    // actually appears.
    actions.onContextAnchor(m, contextAnchor103(coordinates.boundsInWindow()))
}

// Lets accessibility services open the message actions, as a long press does.
private fun SemanticsPropertyReceiver.messageActions(actions: BubbleActions, m: ChatMessage) {
    onClick(label = "\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u044f \u0441 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435\u043c") {
        actions.onLongPress(m)
        // Returning true tells accessibility services the action was handled.
        true
    }
}

// Attachments of the bubble; a media-only bubble draws its footer over the media.
@Composable
private fun BubbleAttachments(
    visual: Boolean,
    hasText: Boolean,
    m: ChatMessage,
    mine: Boolean,
    row: ChatRow.Message,
    meta: Color,
    colors: BubbleColors
) {
    // The footer is overlaid only when the bubble has visual media and no text. Otherwise the
    // attachments are drawn alone, and no footer is drawn here.
    if (visual && !hasText) {
        Box {
            MessageAttachments(m, mine)
            Footer(
                row,
                meta,
                colors,
                Modifier.align(Alignment.BottomEnd).padding(6.dp),
                true
            )
        }
    } else {
        MessageAttachments(m, mine)
    }
}

// Text layout callback that ignores the result.
private val ignoreTextLayout: (TextLayoutResult) -> Unit = {}

@Composable
private fun BubbleText(
    text: String,
    fg: Color,
    mine: Boolean,
    colors: BubbleColors,
    interactive: Boolean,
    onLayout: (TextLayoutResult) -> Unit
) {
    // The accent is mineText for your own messages and otherAccent for others.
    MessageText(text, fg, if (mine) colors.mineText else colors.otherAccent, interactive, onLayout)
}

@Composable
private fun BubbleFooter(row: ChatRow.Message, meta: Color, colors: BubbleColors) {
    // Uses Footer's default modifier and flag, unlike the overlaid footer on media-only bubbles.
    Footer(row, meta, colors)
}
