package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.wallpaper.LocalAutumnAnchors
import ru.garsario.garsario.ui.wallpaper.autumnBubbleAnchor

// Bubble for a call record: tapping calls back when calling is allowed, long press opens the actions.
@Composable
private fun CallRecord(
    row: ChatRow.Message,
    info: ChatInfo,
    interactive: Boolean,
    colors: BubbleColors,
    actions: BubbleActions,
) {
    val m = row.message
    val facts = callFacts(m)
    val look = callRecordLook(facts, row.mine)
    // With calling disallowed, a tap does nothing and no click label is announced, but long press
    // still opens the actions.
    val canCallBack = info.canCall

    val mine = row.mine
    val bubbleBg = when {
        mine -> colors.mineBackground
        else -> colors.otherBackground
    }
    val textColor = when {
        mine -> colors.mineText
        else -> colors.otherText
    }
    val meta = when {
        mine -> colors.mineMeta
        else -> colors.otherMeta
    }
    val iconTint = when {
        // Alert records tint the icon with the failed color; others match the text.
        look.alert -> colors.failed
        else -> textColor
    }
    val shape = BubbleShape(mine = mine, tail = true)
    // With autumn anchors provided, the bubble is drawn opaque with a shadow and a faint outline
    // instead of the plain background.
    val autumnStubbed = LocalAutumnAnchors.current != null
    val autumnAnchor = autumnBubbleAnchor(id = m.id)

    // Order matters: position is reported before sizing so the reported bounds are the whole
    // bubble; shadow comes before clip so it is not cut off; the click is applied before padding
    // so the tail area and inner padding are tappable too.
    val bubbleModifier = Modifier
        .onGloballyPositioned { actions.onBubblePositioned(m, it) }
        .then(autumnAnchor)
        .widthIn(min = 220.dp, max = 300.dp)
        .then(if (autumnStubbed) Modifier.shadow(elevation = 3.dp, shape = shape) else Modifier)
        .clip(shape)
        .background(if (autumnStubbed) bubbleBg.copy(alpha = 1f) else bubbleBg)
        .then(if (autumnStubbed) Modifier.border(1.dp, textColor.copy(alpha = 0.14f), shape) else Modifier)
        .then(if (mine) Modifier else Modifier.border(1.dp, colors.otherBorder, shape))
        .then(
            if (!interactive) Modifier else Modifier.combinedClickable(
                onClickLabel = if (canCallBack) "Перезвонить" else null,
                onLongClickLabel = "Действия с записью",
                onLongClick = { actions.onLongPress(m) },
                onClick = { if (canCallBack) actions.onCallRecord(m, facts.video) },
            )
        )
        .padding(
            start = if (mine) 0.dp else TAIL_WIDTH,
            end = if (mine) TAIL_WIDTH else 0.dp,
        )
        .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 8.dp)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = when {
            mine -> Arrangement.End
            else -> Arrangement.Start
        },
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            modifier = bubbleModifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A circular backdrop made from the text color at low alpha.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(50))
                    .background(textColor.copy(alpha = 0.07f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(look.icon, null, Modifier.size(26.dp), iconTint)
            }
            Spacer(Modifier.width(12.dp))
            // Takes the width left after the icon, so the time stays at its natural width at the
            // end.
            Column(Modifier.weight(1f)) {
                Text(
                    look.title,
                    color = textColor,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Row(verticalAlignment = Alignment.Bottom) {
                    // The call-back hint replaces the subtitle only for an alert record from the
                    // other side, and only when calling is allowed.
                    val durationLabel = when {
                        !look.alert -> look.subtitle
                        mine -> look.subtitle
                        canCallBack -> "Нажмите, чтобы перезвонить"
                        else -> look.subtitle
                    }
                    Text(
                        durationLabel,
                        modifier = Modifier.weight(1f),
                        color = meta,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        RuFormats.messageTime(m.createdAt),
                        color = meta,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}
