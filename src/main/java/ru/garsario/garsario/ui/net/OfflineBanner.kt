package ru.garsario.garsario.ui.net

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.core.net.NetStatus
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/** Fill color of the offline pill (dark red). */
val OfflineBannerColor: Color = Color(0xFFB3261E)

/**
 * In and out share one linear duration, so a swap fully overlaps and lasts 220 ms in total.
 */
private const val FADE_MS = 220

/**
 * The offline banner — a single floating pill at the top of the screen
 * ([Surface] + [Row] + metrics, NO Material `Snackbar`): a [Surface] with a circular shape
 * in [OfflineBannerColor] with white content, a dynamic line that swaps with a crossfade
 * ([AnimatedContent]), including transitions between different messages.
 *
 * It is **state-driven**: it shows for exactly as long as [status] is not [NetStatus.Online]
 * and disappears on return. Icon: [NetStatus.NoInternet] → `wifi_off`, any other offline
 * state → `cloud_off`; the text is the status' own text.
 *
 * [hidden] — hides the pill while [status] is kept.
 */
@Composable
fun OfflineBanner(
    status: NetStatus,
    hidden: Boolean,
    modifier: Modifier = Modifier,
) {
    // Computed once so the animation and the announced text always describe the same state.
    val shown = offlineBannerStatus(status, hidden)
    // Keep the pill below the status-bar / cutout so it isn't clipped, and horizontally inside the
    // display cutouts.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
            .padding(start = 16.dp, top = 8.dp, end = 16.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Live-region: while [status] changes, announce ONLY the target state (one polite
        // announcement), not the content of the animated crossfade.
        Box(
            modifier = Modifier.clearAndSetSemantics {
                // Polite waits for ongoing speech, so a status change does not interrupt the
                // screen reader.
                liveRegion = LiveRegionMode.Polite
                // When nothing is shown, no description is set, so going back online or hiding
                // announces nothing.
                shown?.let { contentDescription = it.text }
            },
            contentAlignment = Alignment.TopStart,
        ) {
            // A null target draws nothing, so hiding and showing both fade. When the message
            // changes between two non-null states, the old and new pills crossfade. `using null`
            // drops the size animation, so pills of different widths swap size at once instead of
            // growing or clipping.
            AnimatedContent(
                targetState = shown,
                contentAlignment = Alignment.TopCenter,
                label = "OfflineBanner",
                transitionSpec = {
                    (fadeIn(tween(FADE_MS, easing = LinearEasing)) togetherWith
                        fadeOut(tween(FADE_MS, easing = LinearEasing))) using null
                },
            ) { state ->
                if (state != null) OfflinePill(state)
            }
        }
    }
}

/** Baseline density pill: rounded, compact, white icon+text, a subtle drop shadow for lift. */
@Composable
internal fun OfflinePill(status: NetStatus) {
    Surface(
        shape = CircleShape,
        color = OfflineBannerColor,
        // Explicit content color — white on the red fill.
        contentColor = Color.White,
        shadowElevation = 6.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tint is set explicitly, so the icon stays white whatever it would inherit from
            // the Surface.
            Icon(
                imageVector = offlineBannerIcon(status),
                contentDescription = null, // purely decorative — the SR reads the text, without duplication
                modifier = Modifier.size(17.dp),
                tint = Color.White,
            )
            Spacer(Modifier.width(9.dp))
            // The explicit size, weight and color override the matching fields of labelLarge; the
            // style only supplies the rest. Center alignment shows only if the text wraps to
            // several lines.
            Text(
                text = status.text,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Which state the banner shows: `null` (the banner isn't drawn) when [hidden] or when [status] is
 * [NetStatus.Online], otherwise [status] itself.
 */
fun offlineBannerStatus(status: NetStatus, hidden: Boolean): NetStatus? =
    if (!hidden && status != NetStatus.Online) status else null

/** Title icon: [NetStatus.NoInternet] → [XionIcons.wifiOff], any other state →
 * [XionIcons.cloudOff]. */
fun offlineBannerIcon(status: NetStatus): ImageVector =
    if (status == NetStatus.NoInternet) XionIcons.wifiOff else XionIcons.cloudOff
