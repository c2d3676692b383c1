/*
 * Shows a chat title for the share sheet. ShareSheetHeadline is the entry point and builds a new
 * ShareSheetTitle each time it composes.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

// Название чата в одну строку, с многоточием при переполнении.
private class ShareSheetTitle(
    private val title: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(text = title, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

@Composable
internal fun ShareSheetHeadline(title: String) = ShareSheetTitle(title)()
