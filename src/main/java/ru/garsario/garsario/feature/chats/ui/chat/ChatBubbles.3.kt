package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.data.ChatMessage

/**
 * A tap calls onQuoteTap with the quoted message only when interactive is true; otherwise no click
 * handler is attached.
 */
@Composable
private fun Quote(
    m: ChatMessage, fg: Color, accent: Color,
    interactive: Boolean, actions: BubbleActions,
) {
    val shape = RoundedCornerShape(8.dp)
    // height(IntrinsicSize.Min) sizes the row to its content, so the bar's fillMaxHeight matches
    // the preview instead of stretching. clip comes before background and clickable, so the tint
    // and ripple stay inside the rounded corners.
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .padding(bottom = 4.dp)
            .height(IntrinsicSize.Min)
            .clip(shape)
            .background(accent.copy(alpha = 0.12f))
            .then(if (interactive) Modifier.clickable(
                onClickLabel = "Перейти к сообщению", onClick = { actions.onQuoteTap(m) },
            ) else Modifier),
    ) {
        // Accent stripe, as tall as the row's intrinsic height.
        Box(Modifier.width(3.dp).fillMaxHeight().background(accent))
        SentQuoteAttachmentPreview122(
            m = m,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            clickable = interactive,
            fg = fg,
        )
    }
}
