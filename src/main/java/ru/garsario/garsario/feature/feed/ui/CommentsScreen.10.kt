package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.motion.FilledIconButton
import ru.garsario.garsario.ui.motion.OutlinedTextField

// Closes the comment's context menu, then reports the comment if reporting is available.
private fun commentRowReportClick(onReport: (() -> Unit)?, menuOpen: MutableState<Boolean>) {
    // The menu closes even when onReport is null, so tapping the item always dismisses it.
    setCommentMenuOpen(menuOpen, false); onReport?.invoke()
}
@Composable
private fun ColumnScope.commentMenuReportItem(
    onReport: (() -> Unit)?,
    menuOpen: MutableState<Boolean>,
) {
    // The leading icon needs no description because the item's text already labels it.
    DropdownMenuItem(
        text = { Text("Пожаловаться") },
        onClick = { commentRowReportClick(onReport, menuOpen) },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
            )
        },
    )
}
// ---- Ввод ответа ----
@Composable
private fun CommentInput(
    text: String,
    sending: Boolean,
    onText: (String) -> Unit,
    onSend: () -> Unit,
) {
    // The union pads each edge by the larger of the navigation bar and keyboard insets. The row
    // sits above the keyboard when it is open and above the navigation bar otherwise, without
    // adding the two together.
    Row(
        Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight gives the field whatever width the spacer and button leave. It grows to four
        // lines, then scrolls.
        OutlinedTextField(
            value = text,
            onValueChange = onText,
            modifier = Modifier.weight(1f),
            placeholder = { Text("Ответить...") },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Send,
            ),
            keyboardActions = KeyboardActions(onSend = { onSend() }),
            maxLines = 4,
        )
        Spacer(Modifier.width(8.dp))
        // Only this button is disabled while sending. The keyboard's Send action above calls
        // onSend whatever the sending flag is.
        FilledIconButton(onClick = onSend, enabled = !sending) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = "Отправить",
            )
        }
    }
}
