package ru.garsario.garsario.ui.net

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.net.NetStatus
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled
import ru.garsario.garsario.ui.motion.UiMotion

/**
 * Текущий сетевой статус для заголовков.
 * Строка подключения показывается ТОЛЬКО когда что-то не так; онлайн → обычный заголовок.
 */
val LocalNetStatus = staticCompositionLocalOf { NetStatus.Online }

/**
 * Задержка показа проблемы (мс). Сейчас 0 — мгновенно.
 */
const val NET_TITLE_DELAY_MS = 0L

/**
 * Сырой [NetStatus] → видимый текст заголовка или null (показываем обычный).
 */
internal fun netTitleText(status: NetStatus): String? =
    if (status == NetStatus.Online) null else status.text

/**
 * Сырой статус → статус, который реально показываем.
 * При нулевой [NET_TITLE_DELAY_MS] возвращает `raw` как есть.
 */
@Composable
fun rememberDebouncedNetStatus(raw: NetStatus): NetStatus {
    // The raw status is returned unchanged, so it is never debounced.
    return raw
}

/**
 * Заголовок экрана, который заменяется честной строкой подключения,
 * когда net-статус ненулевой.
 *
 * Обёрнут в [AnimatedContent] — плавный кросс-фейд между обычным заголовком
 * и статусной строкой. Длительность берётся из [UiMotion.duration].
 *
 * @param normal обычный контент заголовка.
 */
@Composable
fun NetAwareTitle(
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleLarge,
    iconSize: Dp = 20.dp,
    normal: @Composable () -> Unit,
) {
    // Without a provider, the status defaults to Online and the normal title shows.
    val status = LocalNetStatus.current
    val text = netTitleText(status)
    val enabled = LocalUiMotionEnabled.current
    val dur = UiMotion.duration(enabled, 160)
    // The target is the text, not the status, so statuses with equal text do not cross-fade. A
    // null target means online and shows the normal title.
    AnimatedContent(
        targetState = text,
        modifier = modifier,
        transitionSpec = {
            fadeIn(tween(dur)) togetherWith fadeOut(tween(dur))
        },
        label = "NetAwareTitle",
    ) { t ->
        if (t == null) {
            normal()
        } else {
            NetStatusLine(t, style = style, iconSize = iconSize)
        }
    }
}

/**
 * Статусная строка подключения: маленькая иконка (или спиннер при
 * переподключении) + подпись. Строка помечена как polite live region.
 *
 * При включённой анимации ([LocalUiMotionEnabled]) подпись — бегущая строка
 * в одну строку, иначе — до двух строк с многоточием.
 */
@Composable
fun NetStatusLine(
    text: String,
    style: TextStyle = MaterialTheme.typography.labelLarge,
    iconSize: Dp = 14.dp,
    modifier: Modifier = Modifier,
) {
    val color = MaterialTheme.colorScheme.onSurfaceVariant
    // A polite live region lets screen readers announce status changes without interrupting
    // current speech.
    Row(
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // При переподключении и включённой анимации — спиннер,
        // иначе — статичная иконка.
        val isReconnecting = text == netTitleText(NetStatus.Reconnecting)
        val iconColor = color
        // The spinner is used only when motion is enabled. With motion off, a reconnecting status
        // falls through to the static refresh icon. Reconnecting is detected by comparing display
        // text, so any status sharing its text counts too.
        if (isReconnecting && LocalUiMotionEnabled.current) {
            // The spinner is 85% of iconSize, e.g. 14.dp gives 11.9.dp.
            CircularProgressIndicator(
                modifier = Modifier.size(iconSize * 0.85f),
                color = iconColor,
                strokeWidth = 2.dp,
            )
        } else {
            // No content description, because the adjacent text already carries the meaning for
            // accessibility.
            Icon(
                imageVector = netTitleIcon(text),
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = iconColor,
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = text,
            modifier =
                if (LocalUiMotionEnabled.current) {
                    // The marquee waits 1500 ms before its first scroll and pauses 3000 ms between
                    // repeats. Int.MAX_VALUE iterations make it effectively endless.
                    Modifier.basicMarquee(
                        iterations = Int.MAX_VALUE,
                        repeatDelayMillis = 3000,
                        initialDelayMillis = 1500,
                        velocity = 30.dp,
                    )
                } else {
                    // Without motion there is no marquee, and the text wraps to at most two lines
                    // before the ellipsis.
                    Modifier
                },
            color = color,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (LocalUiMotionEnabled.current) 1 else 2,
            style = style,
        )
    }
}

fun netTitleIcon(text: String): ImageVector =
    when (text) {
        // Branches match on display text, not on the status. A text matching neither NoInternet
        // nor Reconnecting gets the cloudOff icon.
        NetStatus.NoInternet.text -> XionIcons.wifiOff
        NetStatus.Reconnecting.text -> XionIcons.refresh
        else -> XionIcons.cloudOff
    }
