package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.ui.icons.XionIcons

// Comment and like actions shown in PostCard's flow row.
@Composable
internal fun FlowRowScope.PostCardActions(
    scheme: ColorScheme,
    post: Post,
    onComments: () -> Unit,
    onLike: () -> Unit,
) {
    // The visible label is the compact form, while the description keeps the exact commentsCount.
    PostAction(
        icon = XionIcons.modeCommentOutlined,
        tint = scheme.onSurfaceVariant,
        label = feedCompactCount(post.commentsCount),
        description = "Комментарии: ${post.commentsCount}",
        onTap = onComments,
    )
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
