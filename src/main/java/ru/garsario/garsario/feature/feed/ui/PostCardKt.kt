package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
internal fun PostCardAuthorName(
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
internal fun PostCardDate(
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
