package ru.garsario.garsario.feature.chats.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.chats.ui.list.avatarNameParts
import ru.garsario.garsario.ui.avatar.AvatarNonUserReason115
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * These sizes override only fontSize on the theme styles; other style attributes still come from
 * MaterialTheme.
 */
private val NameSize = 18.sp
private val ChatLineSize = 15.sp
private val StampSize = 14.sp

/** One hit row: sender avatar, bold name, time; then the "chat name" line with a
 *  people icon (groups for chats, person for direct); then the message snippet. */
@Composable
internal fun HitRow(hit: MessageSearchHit, query: String, now: Instant, onClick: () -> Unit) {
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    // Pair is destructured last name first; if avatarNameParts' order changes, the avatar receives
    // swapped names.
    val (lastName, firstName) = avatarNameParts(hit.senderName)
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Without a senderId the avatar stands for an unknown identity rather than a user.
        UserAvatar(
            url = hit.senderAvatarUrl,
            firstName = firstName,
            lastName = lastName,
            size = 52.dp,
            userId = hit.senderId,
            nonUserReason = AvatarNonUserReason115.UnknownIdentity,
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.Top) {
                // Name and stamp differ in size (18sp vs 14sp), so both align by baseline instead
                // of the row's Top alignment.
                Text(
                    senderLabel(hit),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = NameSize),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).alignByBaseline(),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    HumanDate.chatListStamp(hit.createdAt, now),
                    color = dim,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = StampSize),
                    modifier = Modifier.alignByBaseline(),
                )
            }
            if (hit.showsChatLine) {
                Row(
                    Modifier.padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only chatType "direct" gets the person icon; any other value, including
                    // null, shows the groups icon.
                    Icon(
                        if (hit.chatType == "direct") XionIcons.personOutline
                        else XionIcons.groupsOutlined,
                        contentDescription = null,
                        tint = dim,
                        modifier = Modifier.size(17.dp),
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        hit.chatTitleOrDefault,
                        color = dim,
                        style = MaterialTheme.typography.bodyMedium.copy(fontSize = ChatLineSize),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Snippet(hit.text, query)
        }
    }
}
