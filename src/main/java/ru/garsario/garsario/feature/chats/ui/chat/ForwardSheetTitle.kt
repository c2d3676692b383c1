/*
 * Shows a forward-sheet chat's title in bodyLarge, cut to at most two lines with an ellipsis.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class ForwardSheetTitle(private val c: ChatSummary) {
    @Composable
    operator fun invoke() {
        val q = MaterialTheme.typography.bodyLarge
        // A null title falls back to the fixed default label, while an empty title is shown as
        // empty text.
        Text(
            overflow = TextOverflow.Ellipsis,
            text = c.title.takeIf { it != null } ?: "Чат", style = q,
            maxLines = 2
        )
    }
}
