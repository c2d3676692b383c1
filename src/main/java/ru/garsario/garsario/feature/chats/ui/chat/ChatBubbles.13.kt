package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

// Draws the selectable header that opens a day group in the chat list, and holds the
// semantics helper that labels the older-messages loader for accessibility.

@Composable
private fun DayHeader(
    row: ChatRow.Day,
    selecting: Boolean,
    haptic: HapticFeedback,
    actions: BubbleActions,
    icon: ImageVector,
    fg: Color,
) {
    // Remembered so the same source survives recomposition; a new one each time would drop the
    // pressed state.
    val interaction = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .combinedClickable(
                interactionSource = interaction,
                indication = if (selecting) ripple() else null,
                enabled = true,
                onClickLabel = if (selecting) {
                    // The label names the action a tap will take: when every message of the day is
                    // checked, a tap clears the day; otherwise it checks it.
                    if (row.check == DayCheck.All) "Снять отметку с дня" else "Отметить весь день"
                } else {
                    // Outside selection mode onClick does nothing and the indication is null, so
                    // no click label is announced for an action that has no effect.
                    null
                },
                role = null,
                onLongClickLabel = "Выбрать весь день",
                onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    actions.onSelectDay(row.dayKey)
                },
                onClick = { if (selecting) actions.onToggleDay(row.dayKey) },
            )
            .then(if (selecting) Modifier.heightIn(min = 48.dp) else Modifier)
            .padding(
                start = if (selecting) 10.dp else 12.dp,
                end = if (selecting) 14.dp else 12.dp,
                top = if (selecting) 8.dp else 5.dp,
                bottom = if (selecting) 8.dp else 5.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selecting) {
            // No description here, since the click label above already tells the day's check
            // state.
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = fg)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            row.label,
            style = if (selecting) MaterialTheme.typography.titleSmall else MaterialTheme.typography.labelLarge,
            color = fg,
            fontWeight = FontWeight.SemiBold,
        )
        // Shown only while selecting and only for a day whose messages are not all loaded, so the
        // header does not imply that the whole day is covered.
        if (selecting && row.partlyLoaded) {
            Spacer(Modifier.width(6.dp))
            Icon(
                XionIcons.moreHoriz,
                contentDescription = "Загружены не все сообщения дня",
                modifier = Modifier.size(20.dp),
                tint = fg,
            )
        }
    }
}

/**
 * Sets only a content description, so screen readers announce the older-messages loader as text.
 */
private fun SemanticsPropertyReceiver.olderLoaderSemantics() {
    contentDescription = "Загружаем более ранние сообщения"
}
