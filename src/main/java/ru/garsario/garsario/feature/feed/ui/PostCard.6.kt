package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.ui.avatar.UserAvatar

/** Содержимое карточки поста [PostCard]: шапка с автором и меню, текст, фото и действия. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PostCardContent(
    scheme: ColorScheme,
    post: Post,
    item: PostItem,
    onDelete: () -> Unit,
    onReport: (() -> Unit)?,
    type: Typography,
    nowValue: Instant,
    onOpenPhoto: (Int) -> Unit,
    onComments: () -> Unit,
    onLike: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val now = rememberUpdatedState(nowValue)
    Surface(
        onClick = onComments,
        modifier = modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp),
        shape = MaterialTheme.shapes.medium,
        color = scheme.surface,
    ) {
        Column {
            Row(modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 8.dp)) {
                UserAvatar(
                    post.author.avatarUrl,
                    post.author.firstName,
                    post.author.lastName,
                    modifier = Modifier.padding(top = 5.dp),
                    size = 44.dp,
                    userId = post.author.id,
                )
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.Top) {
                        BoxWithConstraints(Modifier.weight(1f)) {
                            postCardContent(post, type, scheme, now)
                        }
                        // Own posts that can no longer be deleted get no menu.
                        if (item.canDelete || !item.mine) {
                            PostMenu(
                                mine = item.mine,
                                canDelete = item.canDelete,
                                onDelete = onDelete,
                                onReport = onReport ?: {},
                            )
                        }
                    }
                    post.familyName?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = scheme.onSurfaceVariant, style = type.labelMedium)
                        Spacer(Modifier.height(4.dp))
                    }
                    Column(Modifier.padding(end = 4.dp)) {
                        if (post.text.isNotEmpty()) {
                            PostText(post.text)
                        }
                        if (post.photos.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            PostPhotos(post.photos, onOpenPhoto)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        PostCardActions(scheme, post, onComments, onLike)
                    }
                }
            }
            HorizontalDivider(thickness = 0.5.dp, color = scheme.outlineVariant)
        }
    }
}
