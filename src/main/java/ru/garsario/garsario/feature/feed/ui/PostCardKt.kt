package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import coil3.compose.AsyncImage
import java.time.Instant
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.feed.data.PostPhoto
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.FlowRowScope
import ru.garsario.garsario.ui.icons.XionIcons

@Composable
internal fun PhotoTile(
    photo: PostPhoto,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    AsyncImage(
        model = AppConfig.mediaUrl(photo.url),
        contentDescription = description,
        contentScale = ContentScale.Crop,
        modifier = modifier
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick),
    )
}

@Composable
private fun PostCardAuthorName(
    post: Post,
    type: Typography,
) {
    Text(
        text = post.author.name,
        style = type.titleSmall,
        fontWeight = FontWeight.Bold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier =
            Modifier.semantics(mergeDescendants = false) {
                // The name is announced in full even when the visible text is cut off after two
                // lines.
                contentDescription = post.author.name
            },
    )
}

@Composable
private fun PostCardDate(
    post: Post,
    type: Typography,
    scheme: ColorScheme,
    now: State<Instant>,
) {
    Text(
        text = feedRelativeTime(post.createdAt, now.value),
        style = type.labelMedium,
        color = scheme.onSurfaceVariant,
        // Screen readers get the full date instead of the relative one.
        modifier =
            Modifier.clearAndSetSemantics {
                contentDescription = feedFullTime(post.createdAt)
            },
    )
}

// Content of the BoxWithConstraints that lays out the author and the time, in a
// column when the space is narrow and in a row when it is wide. The members below
// are declared above:
//   PostCardAuthorName(p, type)
//   PostCardDate(p, type, scheme, nowDelegate)
@Composable
internal fun BoxWithConstraintsScope.postCardContent(
    p: Post,
    type: Typography,
    scheme: ColorScheme,
    nowDelegate: State<Instant>,
) {
    // The threshold grows with the font scale so large text switches to the stacked layout sooner.
    val stacked = maxWidth < 240.dp * LocalDensity.current.fontScale

    // Lambdas let both branches place the same content without repeating the calls.
    val author: @Composable () -> Unit = { PostCardAuthorName(p, type) }

    val time: @Composable () -> Unit = { PostCardDate(p, type, scheme, nowDelegate) }

    // At fontScale 1.5 the cut-off is 360.dp, so a 300.dp box stacks.
    if (stacked) {
        Column {
            author()
            time()
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weighted, the author gets only the width left after the separator and time, so a
            // long name is squeezed rather than pushing the time out.
            Box(Modifier.weight(1f)) { author() }
            // The separator appears only in the row layout.
            Text(
                text = " · ",
                style = type.labelMedium,
                color = scheme.onSurfaceVariant,
            )
            time()
        }
    }
}

// Comment and like actions shown in PostCard's flow row.
@Composable
internal fun FlowRowScope.PostCardActions(
    scheme: ColorScheme,
    post: Post,
    onComments: () -> Unit,
    onLike: () -> Unit,
    unreadComments: Int,
) {
    // The visible label is the compact form, while the description keeps the exact commentsCount.
    // Unread comments of the journal show as a badge on the action.
    BadgedBox(badge = { if (unreadComments > 0) Badge { Text("$unreadComments") } }) {
        PostAction(
            icon = XionIcons.modeCommentOutlined,
            tint = scheme.onSurfaceVariant,
            label = feedCompactCount(post.commentsCount),
            description = "Комментарии: ${post.commentsCount}" + if (unreadComments > 0) ", новых: $unreadComments" else "",
            onTap = onComments,
        )
    }
    // Icon, tint and description all switch on post.liked, so the filled error-tinted heart and
    // the "remove" hint always appear together.
    PostAction(
        icon = if (post.liked) XionIcons.favorite else XionIcons.favoriteBorder,
        tint = if (post.liked) scheme.error else scheme.onSurfaceVariant,
        label = feedCompactCount(post.reactionsCount),
        description = if (post.liked) {
            "Вам нравится. Отметок: ${post.reactionsCount}. Нажмите, чтобы снять"
        } else {
            "Нравится. Отметок: ${post.reactionsCount}"
        },
        onTap = onLike,
    )
}
