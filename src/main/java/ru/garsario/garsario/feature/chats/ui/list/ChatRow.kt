/*
 * Lays out one row of the chat list and its two private parts, the preview line and the unread
 * badge, all coloured from the RowColors that rowColors builds from the Material colour scheme.
 * ChatRow receives everything the caller has already decided, such as the preview, typing text,
 * selection and online flag, and only chooses what to draw from them. The row handles open and
 * long press itself. The avatar box has its own click, so a tap there goes to onStatusClick
 * instead.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.avatar.AvatarNonUserReason
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.avatar.avatarChatReason
import ru.garsario.garsario.ui.avatar.avatarChatUserId
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/** Row colours from the current theme. */
@Composable
fun rowColors(): RowColors {
    // Read ticks use the accent colour and sent or delivered ticks the muted one. The selected
    // background is primary at 12% alpha.
    val scheme = MaterialTheme.colorScheme
    return RowColors(
        accent = scheme.primary,
        read = scheme.primary,
        tick = scheme.onSurfaceVariant,
        alert = scheme.error,
        meta = scheme.onSurfaceVariant,
        selectedBg = scheme.primary.copy(alpha = 0.12f),
    )
}

/**
 * One chat of the list: avatar (with the online glow), title with the muted and favourite marks,
 * the time of the last message, the preview (or who is typing) and the unread counter. A tap opens
 * the chat, a long press asks for the row's menu, a tap on the avatar goes to [onStatusClick].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatRow(
    c: ChatSummary,
    preview: ChatPreview,
    typingText: String?,
    isSelected: Boolean,
    isFavorite: Boolean,
    now: Instant,
    colors: RowColors,
    avatarOnline: Boolean,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit,
    onSwipeMore: () -> Unit,
    onStatusClick: () -> Unit,
    isOpenedChat: Boolean = false,
) {
    val title = chatDisplayTitle(c)
    // The pair from avatarNameParts is taken as last name first, then first name, and passed to
    // UserAvatar that way.
    val (ln, fn) = avatarNameParts(title)
    Row(
        modifier
            .fillMaxWidth()
            .background(if (isSelected || isOpenedChat) colors.selectedBg else MaterialTheme.colorScheme.background)
            .combinedClickable(onClickLabel = "Открыть чат", onLongClick = onSwipeMore, onClick = onOpen)
            .heightIn(min = 72.dp)
            .padding(start = 12.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 56dp box around a 52dp avatar leaves 2dp on each side, which is where the 2dp online
        // border is drawn.
        Box(
            Modifier.size(56.dp)
                .then(if (avatarOnline) Modifier.border(2.dp, colors.accent, CircleShape) else Modifier)
                .clickable(onClickLabel = "Статус", onClick = onStatusClick),
            contentAlignment = Alignment.Center,
        ) {
            UserAvatar(
                url = c.avatarUrl,
                firstName = fn,
                lastName = ln,
                size = 52.dp,
                userId = avatarChatUserId(c),
                nonUserReason = avatarChatReason(c) ?: AvatarNonUserReason.UnknownIdentity,
                fallbackIcon = if (c.isDirect) null else XionIcons.group,
            )
            if (isSelected) {
                // The check mark sits at the avatar's bottom end with a background-coloured circle
                // behind it, so it stays readable over the picture.
                Icon(
                    XionIcons.checkCircle, "Выбран",
                    Modifier.align(Alignment.BottomEnd).size(20.dp).background(MaterialTheme.colorScheme.background, CircleShape),
                    tint = colors.accent,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title and the spacer further along this row share the leftover width by
                // equal weights. With fill false the title takes only what it needs, up to half of
                // that width, and ellipsizes beyond it, which keeps the time at the end.
                Text(
                    title, Modifier.weight(1f, fill = false),
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (c.muted) Icon(XionIcons.notificationsOffOutlined, "Без звука", Modifier.padding(start = 4.dp).size(16.dp), tint = colors.meta)
                if (isFavorite) Icon(XionIcons.favorite, "Избранное", Modifier.padding(start = 4.dp).size(16.dp), tint = colors.accent)
                Spacer(Modifier.weight(1f))
                // No time is shown for a chat with no lastAt; otherwise HumanDate formats it
                // against now.
                c.lastAt?.let {
                    Text(HumanDate.chatListStamp(it, now), color = colors.meta, style = MaterialTheme.typography.labelMedium)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Typing text replaces the whole preview, including the ticks and the prefix.
                if (typingText != null) {
                    Text(typingText, Modifier.weight(1f), color = colors.accent, maxLines = 1, overflow = TextOverflow.Ellipsis)
                } else {
                    PreviewLine(preview, colors, Modifier.weight(1f))
                }
                if (c.pinned) Icon(XionIcons.pushPin, "Закреплён", Modifier.padding(start = 4.dp).size(16.dp), tint = colors.meta)
                // The badge is shown for hasUnread even with a count of zero, and it uses the
                // muted colour for a muted chat.
                if (c.hasUnread) UnreadBadge(c.unread, if (c.muted) colors.meta else colors.accent)
            }
        }
    }
}

@Composable
private fun PreviewLine(preview: ChatPreview, colors: RowColors, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        preview.prefix?.let { Text(it, color = MaterialTheme.colorScheme.onSurface, maxLines = 1) }
        preview.ticks?.let { t ->
            Text(
                if (t == LastTicks.Sent) "✓ " else "✓✓ ",
                color = if (t == LastTicks.Read) colors.read else colors.tick,
            )
        }
        Text(
            preview.text,
            color = when {
                // alert wins over accent when both are set.
                preview.alert -> colors.alert
                preview.accent -> colors.accent
                else -> colors.meta
            },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The unread count, or a dot for a chat only marked unread. */
@Composable
private fun UnreadBadge(count: Int, color: androidx.compose.ui.graphics.Color) {
    // With count 0 the box holds only its padding, 5dp on each side, so it draws as a small
    // coloured mark without text.
    Box(
        Modifier.padding(start = 6.dp).heightIn(min = 20.dp).background(color, CircleShape)
            .padding(horizontal = if (count > 0) 6.dp else 5.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (count > 0) {
            Text(
                if (count > 999) "999+" else "$count",
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
