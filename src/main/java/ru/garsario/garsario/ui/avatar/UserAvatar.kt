package ru.garsario.garsario.ui.avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.crossfade
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.core.theme.XionTheme
import ru.garsario.garsario.core.theme.chatAccents
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled

/**
 * Единый визуальный аватар пользователя для чатов и web-like редакторов chat settings.
 *
 * - [url] — ключ аватара. Резолвим в абсолютный URL через [AppConfig.mediaUrl].
 *
 * - Если [url] не резолвится — показываем только инициалы на цветной подложке;
 *   иначе картинка рисуется поверх инициалов. Инициалы берём из первых букв
 *   `lastName` и `firstName`.
 *
 * - [size] — диаметр круга, по умолчанию 40dp.
 *
 * - [fallbackIcon] — опциональная иконка, рисуемая на подложке вместо инициалов.
 *   Когда задана — инициалы не рисуются вовсе; размер иконки — половина [size].
 *
 * - [background] задаёт выбранный пользователем цвет аватарки. Вместе с [userId],
 *   [nonUserReason] и акцентами темы определяет цвета подложки и переднего плана.
 */
@Suppress("LongParameterList")
@Composable
fun UserAvatar(
    url: String?,
    firstName: String?,
    lastName: String?,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    fallbackIcon: ImageVector? = null,
    background: Color? = null,
    userId: String? = null,
    nonUserReason: AvatarNonUserReason = AvatarNonUserReason.UnknownIdentity,
    storyVisible: Boolean = true,
) {
    MaterialTheme.colorScheme
    // Резолвим ключ аватара в абсолютный URL.
    val absoluteUrl = AppConfig.mediaUrl(url)
    val accents = LocalAppPalette.current.chatAccents()
    // Цвета пересчитываются только при смене входных данных.
    val colors = remember(userId, nonUserReason, background, accents, fallbackIcon) {
        avatarPlaceholder(
            userId,
            nonUserReason,
            background,
            accents.avatar,
            accents.onAvatar,
            fallbackIcon != null,
        )
    }
    val placeholderBg = colors.background
    val placeholderFg = colors.foreground

    // clip comes before background, so the placeholder fill is circular and not square.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .avatarStoryBadge(userId, nonUserReason, storyVisible)
            .background(placeholderBg)
            .clearAndSetSemantics { },
        // Фон круга — наш avatar-плейсхолдер. Картинка или инициалы лежат поверх него.
        contentAlignment = Alignment.Center,
    ) {
        // Сначала плейсхолдер (под кадром загрузки), затем картинка поверх,
        // чтобы случай `failed` естественно отображал инициалы.
        if (fallbackIcon != null) {
            Icon(
                imageVector = fallbackIcon,
                contentDescription = null,
                modifier = Modifier.size(size / 2),
                tint = placeholderFg,
            )
        } else {
            val density = LocalDensity.current
            // The initials are 35% of the diameter, so 40dp gives 14dp of text. Converting through
            // density keeps that ratio fixed to the circle.
            val fontSizeSp = with(density) { (size * 0.35f).toSp() }
            Text(
                text = avatarInitials(firstName, lastName),
                color = placeholderFg,
                fontSize = fontSizeSp,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1,
            )
        }

        // The image is declared after the placeholder, so it draws on top. While it loads, or if
        // it fails, the icon or initials below stay visible. When the key does not resolve, no
        // request is made.
        if (absoluteUrl != null) {
            val request = ImageRequest.Builder(LocalPlatformContext.current)
                .data(absoluteUrl)
                .crossfade(if (LocalUiMotionEnabled.current) 160 else 0)
                .build()
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** Перегрузка с одним отображаемым именем вместо имени и фамилии. */
@Composable
fun UserAvatar(
    url: String?,
    name: String,
    size: Dp,
    modifier: Modifier = Modifier,
    userId: String? = null,
    nonUserReason: AvatarNonUserReason = AvatarNonUserReason.UnknownIdentity,
    storyVisible: Boolean = true,
) {
    // The single name becomes firstName with no lastName, so the initial is the first char of
    // name. No icon or background override is passed.
    UserAvatar(
        url = url,
        firstName = name,
        lastName = null,
        modifier = modifier,
        size = size,
        userId = userId,
        nonUserReason = nonUserReason,
        storyVisible = storyVisible,
    )
}

internal fun avatarInitials(firstName: String?, lastName: String?): String {
    // The takeIf guard keeps substring(0, 1) from throwing on an empty string. Only the first
    // UTF-16 char is taken.
    val first = firstName?.takeIf { it.isNotEmpty() }?.substring(0, 1).orEmpty()
    val last = lastName?.takeIf { it.isNotEmpty() }?.substring(0, 1).orEmpty()
    // The last-name initial comes first, so ("Иван", "Иванов") gives "ИИ" and ("anna", null) gives
    // "A". The result is upper-cased, and "?" is used when both names are null or empty.
    val combined = (last + first).uppercase()
    return combined.ifEmpty { "?" }
}

internal fun avatarBackground(primary: Color, override: Color?): Color {
    // An explicit override wins. Otherwise the primary colour is used at 15% opacity.
    return override ?: primary.copy(alpha = 0.15f)
}

// --- Превью -----------------------------------------------------------------

/** Составной пример для превью (внутренний хелпер, вне публичного API пакета). */
@Composable
internal fun AvatarSamples() {
    Surface {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UserAvatar(
                url = null,
                firstName = "Иван",
                lastName = "Иванов",
                size = 32.dp,
            )
            Spacer(Modifier.width(12.dp))
            UserAvatar(
                url = null,
                firstName = "Иван",
                lastName = "Иванов",
            )
            Spacer(Modifier.width(12.dp))
            // userId and nonUserReason are set here so the preview shows colours other than the
            // defaults.
            UserAvatar(
                url = null,
                firstName = "Иван",
                lastName = "Иванов",
                size = 72.dp,
                userId = "00000000-0000-0000-0000-000000000001",
                nonUserReason = AvatarNonUserReason.Preview,
            )
        }
    }
}

@Preview(name = "Аватары — светлая", showBackground = true)
@Composable
private fun UserAvatarPreviewLight() {
    XionTheme(palette = AppPalette.lightDefault) { AvatarSamples() }
}

@Preview(name = "Аватары — тёмная", showBackground = true, backgroundColor = 0xFF1C1A24)
@Composable
private fun UserAvatarPreviewDark() {
    XionTheme(palette = AppPalette.darkDefault) { AvatarSamples() }
}
