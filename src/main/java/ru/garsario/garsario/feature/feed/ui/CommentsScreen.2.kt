package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.feature.feed.data.PostComment
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.motion.FloatingContextMenu103

// One comment: avatar, message bubble and a floating menu of actions.
@Composable
internal fun CommentRow(
    c: PostComment,
    onReport: (() -> Unit)? = null,
    onActions: () -> Unit = {},
    parent: PostComment? = null,
    onReact: (String) -> Unit = {},
    highlighted: Boolean = false,
    onAnchor: (IntRect) -> Unit = {},
) {
    val type = MaterialTheme.typography
    // Menu visibility is kept per row and survives recomposition; every row starts with its menu
    // closed.
    val menu = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            Modifier
                .onGloballyPositioned { coords ->
                    val bounds = coords.boundsInWindow()
                    // Reports the row's window-space bounds whenever it is laid out or moves, so
                    // callers get fresh bounds after scrolling; toInt truncates toward zero, so a
                    // left edge of 10.7 becomes 10.
                    onAnchor(
                        IntRect(
                            bounds.left.toInt(),
                            bounds.top.toInt(),
                            bounds.right.toInt(),
                            bounds.bottom.toInt(),
                        ),
                    )
                }
                // Long press opens the comment actions; a plain tap does nothing.
                .combinedClickable(
                    onLongClickLabel = "Действия с комментарием",
                    onLongClick = onActions,
                    onClick = {},
                ),
            verticalAlignment = Alignment.Bottom,
        ) {
            UserAvatar(c.author.avatarUrl, c.author.firstName, c.author.lastName, size = 36.dp, userId = c.author.id)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the bubble the width left after the 36dp avatar and the 10dp
            // spacer; only its bottom-left corner is rounded less, at 4dp.
            Surface(
                Modifier.weight(1f),
                shape = RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp),
                // The highlighted comment wears primaryContainer.
                color = if (highlighted) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surface,
            ) { commentBody(c, type, onReact, parent) }
        }
        // The menu is shown only while the state is true; any dismissal sets it back to false.
        FloatingContextMenu103(menu.menuOpen(), onDismissRequest = { menu.setMenuOpen(false) }) {
            menuContent(onReport, menu, this)
        }
    }
}

@Composable
private fun MutableState<Boolean>.menuOpen(): Boolean = value

private fun MutableState<Boolean>.setMenuOpen(value: Boolean) { this.value = value }

@Composable
private fun commentBody(
    c: PostComment,
    type: Typography,
    onReact: (String) -> Unit,
    parent: PostComment?,
) {
    // The tail colour follows the theme: body2 when dark, body1 otherwise.
    val bg = if (isDark()) tokens { body2 } else tokens { body1 }
    // The triangle is drawn on the full-width column, 5dp in size, under the reaction button and
    // the text.
    Column(Modifier.fillMaxWidth().bottomLeftTrianglePath(bg, 5.dp)) {
        GoadButton(
            c = c,
            onReact = onReact,
        )
        Column(
            Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            // Admins get a label line with a 1dp gap below it; other authors skip both.
            c.author.adminLabel?.let { label ->
                Text(
                    text = label,
                    fontSize = 18.sp,
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.height(1.dp))
            }
            // The handle line is left out when there is none and is cut to one ellipsized line.
            c.author.profileHandle()?.let { handle ->
                Text(
                    handle,
                    style = type.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Replies quote their parent on one ellipsized line as "name: text", for example "Ann
            // Lee: see above".
            parent?.let {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.small)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no content description because the quoted text beside it
                    // carries the meaning.
                    Icon(
                        Icons.AutoMirrored.Rounded.Reply,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "${it.author.fullName}: ${it.text}",
                        style = type.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(4.dp))
            }
            Text(c.text, style = type.bodyMedium)
        }
    }
}

@Composable
private fun menuContent(
    onReport: (() -> Unit)?,
    menu: MutableState<Boolean>,
    scope: ColumnScope,
) {
    // Without a report handler the menu shows a disabled placeholder item, so it never opens
    // empty.
    if (onReport != null) {
        with(scope) {
            FloatingCardMenuItem(
                "Пожаловаться",
                {
                    // The report runs first, and the menu closes afterwards.
                    onReport()
                    menu.setMenuOpen(false)
                },
                icon = { Icon(Icons.Rounded.Flag, null, tint = MaterialTheme.colorScheme.error) },
                tone = Tone(contentColor = MaterialTheme.colorScheme.error),
            )
        }
    } else {
        with(scope) {
            FloatingCardMenuItem(
                "Действий нет",
                {
                    menu.setMenuOpen(false)
                },
                tone = Tone(contentColor = MaterialTheme.colorScheme.onSurfaceVariant),
                enabled = false,
            )
        }
    }
}
