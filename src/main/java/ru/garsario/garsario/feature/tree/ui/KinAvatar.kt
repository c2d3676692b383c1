/*
 * Draws a kin avatar, clipped to a circle or a rounded square, that shows either a gender
 * silhouette or a remote photo loaded through Coil. One modifier chain (size, clip, story badge,
 * cleared semantics) is built once and used by whichever branch runs. The remembered silhouette
 * painter is also the photo's placeholder and error image.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp

import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest

import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.ui.avatar.AvatarNonUserReason
import ru.garsario.garsario.ui.avatar.avatarStoryBadge

/** Аватар родственника: круг или (при [square]) квадрат со скруглёнными углами (18% размера).
 *  Если есть фото — оно грузится через Coil, силуэт служит плейсхолдером и заглушкой ошибки;
 *  без фото рисуется силуэт по полу.
 *
 *  [zoomHeadroom] — множитель размера декодирования фото относительно бокса.
 *
 *  [userId] и [nonUserReason] передаются в story-бейдж; без [userId] по умолчанию
 *  причина — [AvatarNonUserReason.UnlinkedKin].
 *
 *  Семантика аватара очищается через clearAndSetSemantics { }.
 */
@Composable
fun KinAvatar(
    gender: String,
    avatarUrl: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    square: Boolean = false,
    zoomHeadroom: Float = 1f,
    userId: String? = null,
    nonUserReason: AvatarNonUserReason? =
        if (userId.isNullOrBlank()) AvatarNonUserReason.UnlinkedKin else null,
) {
    // Corner radius scales with size, so a 40.dp square gets 7.2.dp corners.
    val shape = if (square) RoundedCornerShape(size * 0.18f) else CircleShape
    // A null result selects the silhouette-only branch below.
    val mediaUrl = AppConfig.mediaUrl(avatarUrl)
    // Keyed on gender and square only, so changing the url or size reuses the same painter.
    val silhouette = remember(gender, square) { KinSilhouettePainter(gender, square) }
    // The badge is added after the clip. An empty clearAndSetSemantics block then removes the
    // semantics of this node and its children.
    val clip = modifier
        .size(size)
        .clip(shape)
        .avatarStoryBadge(
            userId,
            nonUserReason ?: AvatarNonUserReason.UnknownIdentity,
            square = square,
        ).clearAndSetSemantics { }
    if (mediaUrl == null) {
        Image(
            painter = silhouette,
            contentDescription = null,
            modifier = clip,
            contentScale = ContentScale.FillBounds,
        )
    } else {
        val density = LocalDensity.current
        // For example, 48.dp at density 2.0 with zoomHeadroom 1.5 gives 96 × 1.5 = 144 px. A zero
        // size or headroom is raised to 1.
        val decodePx = (
            with(density) {
                size.toPx()
            } * zoomHeadroom
        ).toInt().coerceAtLeast(1)
        val context = LocalPlatformContext.current
        // A new request is built only when the url or the decode size changes.
        val request = remember(
            mediaUrl,
            decodePx,
        ) {
            ImageRequest.Builder(context).data(mediaUrl).size(decodePx, decodePx).build()
        }
        // The Box applies the shared clip, and AsyncImage fills the same size inside it.
        Box(modifier = clip, contentAlignment = Alignment.TopStart) {
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.size(size),
                error = silhouette,
                placeholder = silhouette,
                contentScale = ContentScale.Crop,
            )
        }
    }
}
