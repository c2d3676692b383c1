package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.MotionLabel

// Tint of the "read" ticks when the footer is drawn over a photo.
private val READ_ON_PHOTO = Color(0xFF8FD8FF)

@Composable
private fun Footer(
    row: ChatRow.Message,
    meta: Color,
    colors: BubbleColors,
    modifier: Modifier = Modifier,
    overlay: Boolean = false,
) {
    val m = row.message
    // Over a photo all text turns white on a dark translucent pill, so it stays readable on any
    // image.
    val tone = if (overlay) Color.White else meta
    Row(
        modifier = modifier.then(
            if (overlay) Modifier
                .background(Color.Black.copy(alpha = 0.38f), RoundedCornerShape(10.dp))
                .padding(horizontal = 6.dp, vertical = 1.dp)
            else Modifier
        ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The edited mark appears before the time only when editedAt is set.
        if (m.editedAt != null) {
            Text("изменено", color = tone,
                fontStyle = FontStyle.Italic, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.width(4.dp))
        }
        Text(RuFormats.messageTime(m.createdAt), color = tone,
            style = MaterialTheme.typography.labelMedium)
        row.delivery?.let { d ->
            val look = deliveryLook(d, if (overlay) tone else colors.mineTick, colors)
            // Over a photo the read ticks take a fixed light blue instead of colors.read; every
            // other state keeps the colour from deliveryLook.
            val tint = if (overlay && d == Delivery.Read) READ_ON_PHOTO else look.color
            Spacer(Modifier.width(3.dp))
            // The icon gets the word only when no label follows it, so the word is never given
            // twice.
            Icon(look.icon, look.word.takeUnless { row.withWord }, Modifier.size(16.dp), tint)
            if (row.withWord) {
                Spacer(Modifier.width(4.dp))
                MotionLabel(look.word, color = tint,
                    style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * Failed and Read use fixed bubble colours; the other states take the meta colour passed in.
 */
private fun deliveryLook(d: Delivery, meta: Color, colors: BubbleColors) = when (d) {
    Delivery.Sending -> DeliveryLook(XionIcons.AccessTime, meta, "отправляется")
    Delivery.Failed -> DeliveryLook(XionIcons.ErrorOutline, colors.failed, "не отправлено")
    Delivery.Sent -> DeliveryLook(XionIcons.Done, meta, "отправлено")
    Delivery.Delivered -> DeliveryLook(XionIcons.DoneAll, meta, "доставлено")
    Delivery.Read -> DeliveryLook(XionIcons.DoneAll, colors.read, "прочитано")
}

@Composable
private fun Reactions(
    m: ChatMessage,
    mine: Boolean,
    myId: String,
    fg: Color,
    accent: Color,
    interactive: Boolean,
    actions: BubbleActions,
) {
    FlowRow(
        modifier = Modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Реакции сгруппированы по эмодзи.
        m.reactions.groupBy { it.emoji }.forEach { (emoji, rs) ->
            val mineR = rs.find { it.userId == myId }
            // A rejected own reaction does not count as selected. Its pill gets the failed tint
            // and struck-through text.
            val rejectedMine = mineR?.rejectedAt != null
            val selected = !rejectedMine && mineR != null
            val pill = BubbleColors(fgVal = accent, accentVal = fg)
            val fgC = pill.fgMine
            val bg = pill.accentMine
            val rejBg = pill.failed.copy(alpha = 0.45f)
            val pillBg = if (selected) fgC.copy(alpha = 0.18f) else fgC.copy(alpha = 0.10f)
            androidx.compose.material3.Surface(
                color = when {
                    rejectedMine -> rejBg
                    selected -> pillBg
                    else -> fgC.copy(alpha = 0.08f)
                },
                shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
                modifier = Modifier.then(
                    if (selected) Modifier.border(1.dp, accent, RoundedCornerShape(10.dp))
                    else Modifier
                ),
            ) {
                Column(
                    modifier = Modifier
                        .then(
                            if (interactive && (mineR?.id?.startsWith("local-") != true))
                                Modifier.combinedClickable(
                                    onClick = {
                                        val hasMine = rs.any { it.userId == myId }
                                        // Своя реакция снимается, иначе ставится.
                                        when {
                                            // hasMine is true whenever mineR is non-null, so mineR
                                            // alone decides: it is passed to toggle off, and null
                                            // asks to add one. A rejected own reaction is passed
                                            // too.
                                            hasMine && mineR != null ->
                                                actions.onToggleReaction(m, mineR)
                                            else ->
                                                actions.onToggleReaction(m, null)
                                        }
                                    },
                                    onLongClick = { actions.onShowByEmoji(m, emoji) },
                                )
                            else Modifier
                        )
                        .padding(horizontal = 8.dp, vertical = 1.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "$emoji ${rs.size}",
                        color = if (rejectedMine) pill.failed else fgC.copy(alpha = 0.9f),
                        style = MaterialTheme.typography.bodySmall
                            .copy(textDecoration = if (rejectedMine)
                                androidx.compose.ui.text.style.TextDecoration.LineThrough
                                else null),
                    )
                    // Кто поставил реакцию — строкой ниже.
                    val who = rs.map { if (it.userId == myId) "ты" else (it.userName ?: "—") }
                        .joinToString(", ")
                    Text(
                        who,
                        color = fgC.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
