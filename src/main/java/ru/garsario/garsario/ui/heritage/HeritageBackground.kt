package ru.garsario.garsario.ui.heritage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.isSupported
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import kotlin.math.max
import ru.garsario.garsario.core.config.AppConfig

/** Gaussian sigma (dp) of the heritage blur. */
const val HERITAGE_BLUR_SIGMA_DP = 1.5f

/**
 * Downsampling step of the soft wallpaper bitmap: one decoded pixel per this many
 * screen dp.
 */
const val SOFT_DECODE_STEP_DP = 3

/**
 * Decode size of the soft wallpaper bitmap for a screen side of [screenSideDp]
 * screen dp; never less than 1.
 */
fun softDecodePx(screenSideDp: Int): Int = max(1, screenSideDp / SOFT_DECODE_STEP_DP)

/**
 * Reference chroma of a typical photo, used to derive how much saturation the
 * legacy ColorMatrix path keeps.
 */
private const val TYPICAL_PHOTO_CHROMA = 0.35f

/**
 * Neutralizes photo colors and re-tints towards the current theme primary. Uses the
 * Saturation blend mode where it is supported, otherwise a saturation ColorMatrix
 * whose strength is derived from the chroma of [primary].
 */
fun heritageColorFilter(primary: Color): ColorFilter = if (BlendMode.Saturation.isSupported()) {
    // The 0.18 alpha is the same weight that legacySaturation uses, so keep the two in step.
    ColorFilter.tint(primary.copy(alpha = 0.18f), BlendMode.Saturation)
} else {
    // A saturation matrix only scales saturation and cannot shift hue towards primary.
    ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(legacySaturation(primary)) })
}

/** Saturation factor for the legacy path, derived from the chroma of [primary]. */
fun legacySaturation(primary: Color): Float {
    val chroma = maxOf(primary.red, primary.green, primary.blue) -
        minOf(primary.red, primary.green, primary.blue)
    // Worked numbers: a gray primary (chroma 0) gives 0.82, a primary of chroma 0.35 gives 1, and
    // pure red (chroma 1) gives about 1.33, so the result can exceed 1.
    return 1f - 0.18f * (1f - chroma / TYPICAL_PHOTO_CHROMA)
}

/**
 * Blur radius in dp equivalent to a Gaussian of [sigmaDp] at the given [density],
 * using sigma = 0.57735 · radius + 0.5 in pixels; never negative.
 */
fun blurRadiusForSigma(sigmaDp: Float, density: Float): Dp =
    (((sigmaDp * density - 0.5f) / 0.57735f).coerceAtLeast(0f) / density).dp

/**
 * The heritage-background treatment: a soft wallpaper photo, blurred, re-tinted to the
 * theme and veiled behind the foreground, clipped to its bounds — then content on top.
 * Without a resolvable [imageUrl] only the content is shown.
 *
 * [opacity] is the alpha of the photo layer.
 */
@Composable
fun HeritageBackground(
    imageUrl: String?,
    modifier: Modifier = Modifier,
    opacity: Float = 0.16f,
    // Deepens the bottom of the surface veil over the photo.
    strongScrim: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    val backgroundUrl = AppConfig.mediaUrl(imageUrl)
    Box(modifier = modifier) {
        // Drawn before content so the photo sits behind it, and matchParentSize keeps the layer
        // from changing the Box size.
        if (backgroundUrl != null) HeritageLayer(backgroundUrl, opacity, strongScrim, Modifier.matchParentSize())
        content()
    }
}

@Composable
private fun HeritageLayer(
    url: String,
    opacity: Float,
    strongScrim: Boolean,
    modifier: Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val context = LocalPlatformContext.current
    val density = LocalDensity.current
    val blurByRenderEffect = true
    // The request is rebuilt only when url changes.
    val request = remember(url) {
        ImageRequest.Builder(context).data(url).build()
    }
    // The filter is rebuilt only when the primary color changes.
    val tint = remember(scheme.primary) { heritageColorFilter(scheme.primary) }
    // At density 2 the 1.5 dp sigma is 3 px, so the radius is (3 − 0.5) / 0.57735 ≈ 4.33 px, about
    // 2.17 dp.
    val blurDp = blurRadiusForSigma(HERITAGE_BLUR_SIGMA_DP, density.density)
    // Hides the decorative layer from accessibility services.
    Box(modifier = modifier.clearAndSetSemantics { }) {
        AsyncImage(
            model = request,
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .alpha(opacity)
                .then(
                    Modifier.blur(
                        radius = blurDp,
                        edgeTreatment = BlurredEdgeTreatment.Rectangle,
                    ),
                ),
            contentScale = ContentScale.Crop,
            colorFilter = tint,
        )
        // Veil in the theme surface: lighter at the top, heavier at the bottom.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            scheme.surface.copy(alpha = 0.30f),
                            scheme.surface.copy(alpha = if (strongScrim) 0.62f else 0.45f),
                        ),
                    ),
                ),
        )
    }
}
