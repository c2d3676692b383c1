/*
 * Draws a channel post as a chat-style bubble. Photos come first in a two-column grid, then each
 * video with a play button, then the text, reaction counts, a like button, the time and an
 * optional overflow button, and last an optional comments row. A long press on the bubble or a tap
 * on the overflow button sets a local menu flag. The bubble's window bounds, recorded on every
 * layout pass, become the anchor for ContentActions. The menu's action list is rebuilt from the
 * flags and callbacks on each recomposition while the menu is open.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.chat.ChatColors
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.feed.ui.PostText
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FilledIconButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.motion.contextAnchor

@Composable
fun ChannelPostBubble(
    post: Post,
    canPublish: Boolean,
    likesEnabled: Boolean,
    onLike: () -> Unit,
    onComments: () -> Unit,
    onPhoto: (Int) -> Unit,
    onVideo: (Attachment) -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
    showComments: Boolean = true,
    showActions: Boolean = true,
    onReact: ((String) -> Unit)? = null,
    extraActions: List<Pair<String, () -> Unit>> = emptyList(),
    canReport: Boolean = true,
) {
    // Unkeyed, so the open state survives recomposition even when a different post is passed in at
    // this call site.
    var menu by remember { mutableStateOf(false) }
    // Keyed by post.id, so switching to another post drops the old bounds; the anchor stays null
    // until the new bubble has been laid out.
    var menuAnchor by remember(post.id) { mutableStateOf<IntRect?>(null) }
    val scheme = MaterialTheme.colorScheme

    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The weight fills the row left of the 32dp spacer, capped at 540dp. The 4dp bottom-left
        // corner forms the bubble's tail. combinedClickable needs an onClick, so a no-op is given
        // and only the long press does anything.
        Surface(
            modifier = Modifier
                .weight(1f)
                .widthIn(max = 540.dp)
                .onGloballyPositioned { menuAnchor = it.boundsInWindow().contextAnchor() }
                .combinedClickable(onClick = {}, onLongClick = { menu = true }),
            shape = RoundedCornerShape(18.dp, 18.dp, 18.dp, 4.dp),
            color = scheme.surface,
        ) {
            Column {
                // Photos are split into rows of two, and the last row holds one photo when the
                // count is odd.
                post.photos.chunked(2).forEachIndexed { rowIndex, rowPhotos ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(3.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // index is the photo's position in post.photos, which is what onPhoto
                        // receives; for example the third photo has rowIndex 1 and columnIndex 0,
                        // giving 2.
                        rowPhotos.forEachIndexed { columnIndex, photo ->
                            val index = rowIndex * 2 + columnIndex
                            // A photo alone in its row keeps its own aspect ratio, clamped to
                            // 0.5..2, with missing dimensions taken as 1. A 4000x1000 photo gives
                            // 4, which is clamped to 2. Paired photos are forced square so both
                            // cells share one height.
                            val ratio = if (rowPhotos.size == 1) {
                                (((photo.width ?: 1).toFloat() / (photo.height ?: 1).toFloat())
                                    .coerceIn(0.5f, 2f))
                            } else {
                                1f
                            }
                            AsyncImage(
                                AppConfig.mediaUrl(photo.url),
                                "Фото ${index + 1}",
                                Modifier
                                    .weight(1f)
                                    .aspectRatio(ratio)
                                    .clickable { onPhoto(index) },
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }

                // Every video gets a fixed 220dp box. Tapping the box or the play button both call
                // onVideo with the same attachment.
                post.videos.forEach { video ->
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(220.dp)
                            .clickable { onVideo(video) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Without a thumbnail, the box shows only the centred play button.
                        video.thumbUrl?.let {
                            AsyncImage(
                                AppConfig.mediaUrl(it),
                                null,
                                Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        FilledIconButton(onClick = { onVideo(video) }) {
                            Icon(XionIcons.playArrow, "Воспроизвести")
                        }
                    }
                }

                Column(Modifier.padding(12.dp, 8.dp)) {
                    // Blank or whitespace-only text is left out entirely.
                    if (post.text.isNotBlank()) {
                        PostText(post.text)
                    }

                    // When onReact is null, tapping a reaction chip does nothing.
                    ReactionCounts(
                        groups = post.reactionGroups,
                        mine = post.myReaction,
                        onReact = { onReact?.invoke(it) },
                    )

                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // When likes are disabled the button stays visible but inert. The filled
                        // icon follows post.liked, while the number shown is reactionsCount.
                        TextButton(onClick = onLike, enabled = likesEnabled) {
                            Icon(
                                if (post.liked) XionIcons.favorite else XionIcons.favoriteBorder,
                                "Нравится",
                                Modifier.size(18.dp),
                            )
                            Text(" ${post.reactionsCount}")
                        }
                        Spacer(Modifier.weight(1f))
                        // Only hours and minutes in the device's default zone are shown, with no
                        // date, so posts from different days can show the same time.
                        val time = post.createdAt.atZone(ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofPattern("HH:mm"))
                        Text(
                            time,
                            color = ChatColors.toneWithContrast(scheme.onSurfaceVariant, scheme.surface),
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // This flag hides only the overflow button; a long press on the bubble
                        // still opens the menu.
                        if (showActions) Box(contentAlignment = Alignment.TopStart) {
                            IconButton(
                                onClick = { menu = true },
                                modifier = Modifier.size(48.dp),
                            ) {
                                Icon(
                                    XionIcons.moreVert,
                                    "Действия",
                                )
                            }
                        }
                    }
                }
                // The whole row is one click target, and the count comes straight from
                // post.commentsCount.
                if (showComments) {
                    HorizontalDivider()
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onComments)
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(XionIcons.chatBubbleOutline, null, Modifier.size(20.dp))
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "Комментарии · ${post.commentsCount}",
                            modifier = Modifier.weight(1f),
                        )
                        Icon(
                            XionIcons.arrowForward,
                            "Открыть комментарии",
                            Modifier.size(18.dp),
                        )
                    }
                }
            }
        }
        // Fixed right gap so the bubble sits toward the left edge like an incoming message.
        Spacer(Modifier.width(32.dp))
    }
    if (menu) {
        // No platform context is needed for copying here.
        val context = Unit
        // Menu order is reply, copy, the caller's extra actions, delete and then report; reply
        // follows showComments, delete needs canPublish and report needs canReport.
        val actions = buildList {
            if (showComments) add("Ответить" to onComments)
            add("Скопировать" to {
                copyContent(context, post.text)
            })
            addAll(extraActions)
            if (canPublish) add("Удалить публикацию" to onDelete)
            if (canReport) add("Пожаловаться" to onReport)
        }
        // Reactions appear in the menu only when likesEnabled is true and onReact is set; close
        // clears the flag, which removes the menu on the next composition.
        ContentActions(
            text = post.text,
            mine = post.myReaction,
            react = onReact.takeIf { likesEnabled },
            actions = actions,
            close = { menu = false },
            anchor = menuAnchor,
        )
    }
}
