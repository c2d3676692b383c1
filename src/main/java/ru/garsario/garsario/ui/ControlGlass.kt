/*
 * Paints the plate behind small round controls: controlGlass chooses between live glass and an
 * opaque fallback, and controlBacking searches for a translucent color that keeps the foreground
 * readable. drawWithCache then adds a sheen and a rim behind the content. The glass branch relies
 * on usableGlassBackdrop and liveGlass, so it only appears where a backdrop for the same window is
 * provided. The order of the chain matters: the blur comes first, then the backing color, then the
 * decorations.
 */
package ru.garsario.garsario.ui

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.theme.contrastRatio

@Composable
fun Modifier.controlGlass(
    surface: Color,
    foreground: Color,
    overVideo: Boolean = false,
): Modifier {
    // Glass plate behind a control: where a usable backdrop exists (and the
    // control is not over video), a live blur with a contrast-corrected
    // translucent backing; otherwise an opaque surface-colored backing.
    // A faint sheen and a circular rim are drawn on top in both cases.
    val ok = !overVideo && usableGlassBackdrop() != null
    // Keyed on ok as well, so switching between glass and opaque recomputes, and the backing
    // search, up to 4,141 contrast checks, is not rerun every recomposition.
    val backing = remember(surface, foreground, ok) {
        // Alpha is forced to 1 so nothing shows through the fallback plate.
        if (ok) controlBacking(surface, foreground) else surface.copy(alpha = 1f)
    }
    // liveGlass draws the blurred backdrop before everything later in the chain, so the backing
    // tints the blur rather than hiding it.
    val glassed = if (ok) liveGlass() else this
    return glassed
        .then(Modifier.background(backing))
        .drawWithCache {
        // drawWithCache builds these brushes once and reuses them until the size changes, not on
        // every frame.
        val rim = Brush.verticalGradient(
            listOf(Color.White.copy(alpha = 0.26f), Color.White.copy(alpha = 0.04f)),
        )
        val sheen = Brush.verticalGradient(
            listOf(Color.White.copy(alpha = 0.06f), Color.Transparent),
        )
        onDrawBehind {
            drawRect(sheen)
            // The inset is half the 1dp stroke, which keeps the rim inside the bounds. The radius
            // is clamped at 0 for tiny layouts.
            val inset = 0.5.dp.toPx()
            // The rim is a circle on the smaller side even for non-square controls, so a wide
            // control gets a centered ring rather than an outline of its bounds.
            drawCircle(
                brush = rim,
                radius = (size.minDimension / 2 - inset).coerceAtLeast(0f),
                style = Stroke(width = 1.dp.toPx()),
            )
        }
    }
}

/**
 * Example: if the foreground contrasts more with black, poleStep 0 tries the unchanged surface at
 * alphas 0.55 to 0.95, then darkens it by 1% at a time. The first passing pair wins, which gives
 * the smallest shift toward the pole and then the lowest opacity.
 */
fun controlBacking(surface: Color, foreground: Color): Color {
    // Finds a translucent backing that keeps the foreground at a contrast of
    // at least 3.2 over both a black and a white backdrop (sheen included).
    // The surface color is blended step by step toward the pole (black or
    // white, whichever contrasts more with the foreground), and for each
    // blend the alpha climbs from 0.55 to 0.95. If nothing passes, the pole
    // itself at 0.95 alpha is used.
    val pole = if (contrastRatio(foreground, Color.Black) >= contrastRatio(foreground, Color.White)) {
        Color.Black
    } else {
        Color.White
    }
    for (poleStep in 0..100) {
        val base = lerp(surface.copy(alpha = 1f), pole, poleStep / 100f)
        for (step in 55..95) {
            val backing = base.copy(alpha = step / 100f)
            // Both extremes are checked because the backdrop under the glass is not known when the
            // backing is chosen.
            val ok = listOf(Color.Black, Color.White).all { bg ->
                val painted = Color.White.copy(alpha = 0.06f).compositeOver(backing.compositeOver(bg))
                // The foreground is composited first, so a translucent foreground is judged as it
                // appears.
                contrastRatio(foreground.compositeOver(painted), painted) >= 3.2
            }
            // An early return ends both loops, so colors at higher poleStep values are never tried
            // once a lower one passes.
            if (ok) return backing
        }
    }
    // This fallback is returned without being checked against 3.2.
    return pole.copy(alpha = 0.95f)
}
