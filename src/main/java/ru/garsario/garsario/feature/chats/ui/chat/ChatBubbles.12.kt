package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.ui.motion.contextAnchor103

// One chip per reaction with its emoji and count; the user's own reaction is highlighted and bordered.
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun FlowRowScope.ReactionChip(m: ChatMessage, myId: String?, accent: Color, interactive: Boolean, actions: BubbleActions, fg: Color) {
    m.reactions.forEach { (emoji, users) ->
        val mine = myId != null && myId in users
        val chipModifier = Modifier
            .heightIn(min = 36.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(accent.copy(alpha = if (mine) 0.30f else 0.12f))
            .then(
                if (mine) Modifier.border(1.dp, accent.copy(alpha = 0.6f), RoundedCornerShape(12.dp)) else Modifier,
            )
            .then(
                if (interactive) {
                    // Keyed on actions, message and emoji, so each chip keeps the same click
                    // lambda across recompositions and only rebuilds it when one of those changes.
                    val onReact = remember(actions, m, emoji) { { actions.onReact(m, emoji) } }
                    // The same onReact call serves both cases; only the accessibility label
                    // differs depending on whether the user already reacted.
                    Modifier.clickable(onClickLabel = if (mine) "Снять реакцию" else "Поставить такую же реакцию", onClick = onReact)
                } else {
                    Modifier
                },
            )
            .semantics { contentDescription = "$emoji ${users.size}" }
        // Padding comes after clip, background and clickable, so the tinted, clickable area
        // includes it.
        Box(modifier = chipModifier.padding(horizontal = 10.dp, vertical = 4.dp), contentAlignment = Alignment.Center) {
            Text(text = "$emoji ${users.size}", color = fg, style = MaterialTheme.typography.labelLarge)
        }
    }
}

private fun callRecordAnchor(actions: BubbleActions, m: ChatMessage, coords: LayoutCoordinates) {
    // Window bounds, not parent-relative ones, are passed on as the context anchor.
    actions.onContextAnchor(m, contextAnchor103(coords.boundsInWindow()))
}
