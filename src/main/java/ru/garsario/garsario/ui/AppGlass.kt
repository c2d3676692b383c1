/*
 * Computes background and text colours for translucent glass panels and supplies the backdrop they
 * sample. WallpaperOnlyRoot records the wallpaper into a graphics layer and provides it through
 * LocalGlassBackdrop. appGlass reads it back, clips to the shape, applies live glass when a
 * backdrop exists and paints the backing colour chosen by appGlassColors. That function first
 * tries blends that keep the given text colour, then blends with a re-picked text colour, and
 * otherwise falls back to the opaque surface.
 */
package ru.garsario.garsario.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.rememberGraphicsLayer
import ru.garsario.garsario.core.theme.contrastRatio

/** Подбирает фон, на котором текст остаётся читаемым поверх и тёмных, и светлых обоев. */
internal fun appGlassColors(
    surface: Color,
    foreground: Color,
    sampled: Boolean
): AppGlassColors {
    // Текст должен читаться на фоне, наложенном и на чёрное, и на белое.
    fun readable(ink: Color, backing: Color) = listOf(Color.Black, Color.White).all {
        // The first search demands 4.51 with the original text colour. The fallback below accepts
        // 4.5 with a re-picked foreground.
        contrastRatio(ink, backing.compositeOver(it)) >= 4.51
    }
    // Alpha is forced to 1 so the text colour is picked against the surface as it looks when
    // opaque.
    val solid = surface.copy(alpha = 1f)
    val text = glassForeground(foreground.copy(alpha = 1f), solid)
    // With no sampled backdrop, the panel is painted with the opaque surface and no search is
    // done.
    if (!sampled) return AppGlassColors(solid, text)
    // For each direction (darken toward black, lighten toward white), find the smallest blend step
    // at 78% alpha where the text passes. Then keep the direction needing fewer steps. For
    // example, 30 toward black beats 45 toward white, giving a 30% darker glass.
    val lifted = listOf(Color.Black, Color.White).mapNotNull { direction ->
        (0..100).firstNotNullOfOrNull { step ->
            val candidate = lerp(solid, direction, step / 100f).copy(alpha = 0.78f)
            // The first passing step is kept, so each direction yields its least-blended candidate
            // or nothing.
            if (readable(text, candidate)) step to candidate else null
        }
    }.minByOrNull { it.first }
    if (lifted != null) return AppGlassColors(lifted.second, text)
    // Steps are the outer loop, so the least-shifted candidate wins, with black tried before white
    // at equal steps. The foreground is recomputed for every candidate.
    for (step in 0..100) for (direction in listOf(Color.Black, Color.White)) {
        // Here the pass test uses the adjusted foreground, not the text that was picked against
        // the opaque surface.
        val candidate = lerp(solid, direction, step / 100f).copy(alpha = 0.78f)
        val adjusted = glassForeground(text, candidate)
        if (listOf(Color.Black, Color.White).all {
                contrastRatio(adjusted, candidate.compositeOver(it)) >= 4.5
            }) {
            return AppGlassColors(candidate, adjusted)
        }
    }
    // If nothing passes even at full black or white, the opaque surface and its text are returned.
    return AppGlassColors(solid, text)
}

@androidx.compose.runtime.Composable
fun Modifier.appGlass(surface: Color, foreground: Color, shape: Shape): Modifier {
    // This is null when no usable backdrop is present, which makes the panel an opaque surface.
    val backdrop = usableGlassBackdrop()
    // Keyed on whether a backdrop exists rather than on its identity, so colours are recomputed
    // only when glass switches on or off.
    val colors = remember(surface, foreground, backdrop != null) {
        appGlassColors(surface, foreground, backdrop != null)
    }
    // Clipping comes first so the live glass and the backing both stay inside the shape.
    return clip(shape).let { if (backdrop != null) it.liveGlass(backdrop) else it }
        .background(colors.backing)
}

@androidx.compose.runtime.Composable
fun WallpaperOnlyRoot(
    transparency: Boolean,
    modifier: Modifier = Modifier,
    wallpaper: @androidx.compose.runtime.Composable () -> Unit,
    content: @androidx.compose.runtime.Composable BoxScope.() -> Unit
) {
    // The recorder layer is created once and shared through GlassBackdrop with every panel below
    // this root.
    val recorder = rememberGraphicsLayer()
    // With transparency off, no backdrop is provided, so appGlass paints opaque panels.
    val backdrop = remember(recorder, transparency) {
        if (transparency) GlassBackdrop(recorder) else null
    }
    // Every descendant sees this backdrop unless a nested provider overrides it, as the
    // wallpaper's provider does.
    CompositionLocalProvider(LocalGlassBackdrop provides backdrop) {
        Box(modifier = modifier) {
            // Only this box is recorded. Content is a sibling, so glass panels sample the
            // wallpaper and never themselves.
            Box(modifier = Modifier.matchParentSize().recordGlassBackdrop(backdrop)
                .background(MaterialTheme.colorScheme.background)) {
                // The wallpaper itself must not sample the backdrop it is recorded into.
                CompositionLocalProvider(LocalGlassBackdrop provides null) { wallpaper() }
            }
            // Content is drawn after the recorded box, so it sits above the wallpaper.
            content()
        }
    }
}
