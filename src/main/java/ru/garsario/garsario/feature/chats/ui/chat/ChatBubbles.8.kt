package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * One message row: a selection marker gutter while selecting, then either a call record or a
 * message bubble. In selection mode the row toggles the message's selection.
 */
@Composable
private fun MessageRowItem(
    row: ChatRow.Message,
    myId: String,
    selecting: Boolean,
    colors: BubbleColors,
    actions: BubbleActions,
    maxBubbleWidth: Dp,
    isCall: Boolean,
    info: ChatInfo,
) {
    val scheme = colors.scheme
    // Fades between a 12% primary tint and transparent as the row is picked or unpicked.
    val highlight by animateColorAsState(
        if (row.picked) scheme.primary.copy(alpha = 0.12f) else Color.Transparent,
        label = "highlight",
    )
    Column {
        // The toggle is enabled only while selecting and only for selectable rows; otherwise taps
        // go to the bubble or call record.
        Surface(
            modifier = Modifier
                .toggleable(
                    value = row.picked,
                    enabled = selecting && row.selectable,
                    onValueChange = { actions.onToggleSelect(row.message) },
                )
                .semantics { contentDescription = spokenSummary(row) },
            color = Color.Transparent,
        ) {
            // The outer 6dp padding sits outside the background and the inner 2dp inside it, so
            // the highlight band is inset 6dp from the row edges.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp)
                    .background(highlight, RoundedCornerShape(12.dp))
                    .padding(horizontal = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Checkbox on the left in selection mode.
                if (selecting) {
                    // The 36dp gutter is kept even for rows that can't be selected, so their
                    // content stays aligned with selectable rows.
                    Box(modifier = Modifier.width(36.dp), contentAlignment = Alignment.Center) {
                        if (row.selectable) {
                            val vector = if (row.picked) XionIcons.CheckCircle else XionIcons.RadioButtonUnchecked
                            val tint = if (row.picked) scheme.primary else scheme.onSurfaceVariant

                            // The icon gets no description because the row's semantics already
                            // supply one.
                            Icon(vector, null, Modifier.size(24.dp), tint = tint)
                        }
                    }
                }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    if (isCall) {
                        CallRecord(row, info, !selecting, colors, actions)
                    } else {
                        // Authors are shown only when the direct flag is false and the type is not
                        // "direct"; either one alone hides them.
                        Bubble(
                            row, myId, !selecting, colors, maxBubbleWidth,
                            actions,
                            // Author names only outside direct chats.
                            showAuthor = !info.direct && info.type != "direct",
                        )
                    }
                }
            }
        }
    }
}
