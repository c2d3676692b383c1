/*
 * Turns an AppPalette into a Material 3 color scheme and installs it, along with the palette
 * itself and motion settings, around the given content. XionTheme provides the palette through
 * LocalAppPalette, wraps the content in UiMotionProvider and MaterialTheme, and builds the scheme
 * with toColorScheme. toColorScheme shifts role colors with accessibleTone, which searches HSL
 * lightness using toHsl and fromHsl. It picks the text colors drawn on each role with readableOn.
 * Both helpers measure contrast with contrastRatio, and the dark and light branches differ only in
 * how the surface containers are mapped.
 */
package ru.garsario.garsario.core.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import ru.garsario.garsario.ui.motion.UiMotionProvider

/**
 * Readers outside any XionTheme get AppPalette.lightDefault; being static, a new palette
 * recomposes everything under the provider instead of tracking individual reads.
 */
val LocalAppPalette = staticCompositionLocalOf { AppPalette.lightDefault }

@Composable
fun XionTheme(
    palette: AppPalette,
    content: @Composable () -> Unit
) {
    // The palette is provided outside MaterialTheme so content can read both the raw palette and
    // the derived scheme; the scheme is rebuilt whenever XionTheme recomposes.
    CompositionLocalProvider(LocalAppPalette provides palette) {
        UiMotionProvider {
            MaterialTheme(
                colorScheme = palette.toColorScheme(),
                content = content
            )
        }
    }
}

fun AppPalette.toColorScheme(): ColorScheme {
    // Each role color is pushed to >= 4.5 contrast against the theme surface,
    // preserving hue/saturation; containers keep the raw palette colors.
    val primary = accessibleTone(primary, surface)
    val secondary = accessibleTone(secondary, surface)
    val tertiary = accessibleTone(accent, surface)
    val error = accessibleTone(danger, surface)
    val primaryContainer = this.primary
    val secondaryContainer = this.secondary
    val tertiaryContainer = accent
    // With a white surface and pure red danger in light mode, 0.3 gives (1, 0.7, 0.7), a pale
    // tint; dark mode uses 0.45 for a stronger tint.
    val errorContainer = lerp(surface, danger, if (isDark) 0.45f else 0.3f)
    val surfaceVariant = lerp(surface, this.primary, if (isDark) 0.16f else 0.10f)
    val outline = textSecondary
    // Compositing over surface makes the 35% outline opaque, so later contrast checks see the
    // color actually drawn.
    val outlineVariant = textSecondary.copy(alpha = 0.35f)
        .compositeOver(surface)
    // In the dark branch, containers rise from background (lowest) to a primary-tinted card
    // (highest); the light branch maps them differently, with surface lowest and card low.
    return if (isDark) {
        darkColorScheme(
            primary = primary,
            onPrimary = readableOn(primary, textPrimary),
            primaryContainer = primaryContainer,
            onPrimaryContainer = readableOn(primaryContainer, textPrimary),
            inversePrimary = this.primary,
            secondary = secondary,
            onSecondary = readableOn(secondary, textPrimary),
            secondaryContainer = secondaryContainer,
            onSecondaryContainer = readableOn(secondaryContainer, textPrimary),
            tertiary = tertiary,
            onTertiary = readableOn(tertiary, textPrimary),
            tertiaryContainer = tertiaryContainer,
            onTertiaryContainer = readableOn(tertiaryContainer, textPrimary),
            background = background,
            onBackground = textPrimary,
            surface = surface,
            onSurface = textPrimary,
            surfaceVariant = surfaceVariant,
            onSurfaceVariant = readableOn(surfaceVariant, textSecondary),
            surfaceTint = primary,
            error = error,
            onError = readableOn(error, textPrimary),
            errorContainer = errorContainer,
            onErrorContainer = readableOn(errorContainer, textPrimary),
            outline = outline,
            outlineVariant = outlineVariant,
            surfaceContainer = surface,
            surfaceContainerHigh = card,
            surfaceContainerHighest = lerp(card, this.primary, 0.08f),
            surfaceContainerLow = lerp(background, surface, 0.5f),
            surfaceContainerLowest = background
        )
    } else {
        lightColorScheme(
            primary = primary,
            onPrimary = readableOn(primary, textPrimary),
            primaryContainer = primaryContainer,
            onPrimaryContainer = readableOn(primaryContainer, textPrimary),
            inversePrimary = this.primary,
            secondary = secondary,
            onSecondary = readableOn(secondary, textPrimary),
            secondaryContainer = secondaryContainer,
            onSecondaryContainer = readableOn(secondaryContainer, textPrimary),
            tertiary = tertiary,
            onTertiary = readableOn(tertiary, textPrimary),
            tertiaryContainer = tertiaryContainer,
            onTertiaryContainer = readableOn(tertiaryContainer, textPrimary),
            background = background,
            onBackground = textPrimary,
            surface = surface,
            onSurface = textPrimary,
            surfaceVariant = surfaceVariant,
            onSurfaceVariant = readableOn(surfaceVariant, textSecondary),
            surfaceTint = primary,
            error = error,
            onError = readableOn(error, textPrimary),
            errorContainer = errorContainer,
            onErrorContainer = readableOn(errorContainer, textPrimary),
            outline = outline,
            outlineVariant = outlineVariant,
            surfaceContainer = lerp(background, surface, 0.5f),
            surfaceContainerHigh = background,
            surfaceContainerHighest = lerp(background, this.primary, 0.08f),
            surfaceContainerLow = card,
            surfaceContainerLowest = surface
        )
    }
}

fun accessibleTone(color: Color, background: Color, minRatio: Double = 4.5): Color {
    if (contrastRatio(color, background) >= minRatio) return color
    val hsl = color.toHsl()
    // On a light background (luminance above 0.5) only lightness in [0, l] is searched, making the
    // color darker; otherwise [l, 1] is searched, making it lighter. The search starts from black
    // or white in case no tested tone passes.
    val darkenNeeded = background.luminance() > 0.5f
    var lo = if (darkenNeeded) 0f else hsl[2]
    var hi = if (darkenNeeded) hsl[2] else 1f
    var best = if (darkenNeeded) Color.Black else Color.White
    // Binary search on lightness for the tone closest to the original that still meets minRatio.
    repeat(24) {
        val mid = (lo + hi) / 2f
        val candidate = fromHsl(hsl[0], hsl[1], mid)
        if (contrastRatio(candidate, background) >= minRatio) {
            best = candidate
            if (darkenNeeded) lo = mid else hi = mid
        } else if (darkenNeeded) hi = mid else lo = mid
    }
    // fromHsl always yields an opaque color, so the input's alpha is put back.
    return best.copy(alpha = color.alpha)
}

/**
 * Returns hue in degrees and saturation and lightness in 0..1. For (1, 0.5, 0): max is 1 and min
 * is 0, so l is 0.5 and s is 1, and h is (0.5 / 1) × 60 = 30.
 */
fun Color.toHsl(): FloatArray {
    val r = red
    val g = green
    val b = blue
    val max = maxOf(r, g, b)
    val min = minOf(r, g, b)
    val l = (max + min) / 2f
    // Greys have no hue, so hue and saturation are reported as 0.
    if (max == min) return floatArrayOf(0f, 0f, l)
    val d = max - min
    val s = if (l > 0.5f) d / (2f - max - min) else d / (max + min)
    val h = when (max) {
        // Adding 6 wraps a negative result into range when blue exceeds green, as with magenta.
        r -> ((g - b) / d + (if (g < b) 6f else 0f)) * 60f
        g -> ((b - r) / d + 2f) * 60f
        else -> ((r - g) / d + 4f) * 60f
    }
    return floatArrayOf(h, s, l)
}

/**
 * Inverse of toHsl. For h=30, s=1, l=0.5: q=1 and p=0; red gets t=5/12, giving q=1; green gets
 * t=1/12, giving 0.5; blue gets t=-1/4, wrapped to 3/4, giving p=0, which rebuilds (1, 0.5, 0).
 */
fun fromHsl(h: Float, s: Float, l: Float): Color {
    if (s == 0f) return Color(l, l, l)
    val q = if (l < 0.5f) l * (1f + s) else l + s - l * s
    val p = 2f * l - q
    val hh = h / 360f
    fun hue(t0: Float): Float {
        var t = t0
        if (t < 0f) t += 1f
        if (t > 1f) t -= 1f
        return when {
            t < 1f / 6f -> p + (q - p) * 6f * t
            t < 1f / 2f -> q
            t < 2f / 3f -> p + (q - p) * (2f / 3f - t) * 6f
            else -> p
        }
    }
    // Clamping absorbs float error that can push a channel slightly outside 0..1.
    return Color(
        hue(hh + 1f / 3f).coerceIn(0f, 1f),
        hue(hh).coerceIn(0f, 1f),
        hue(hh - 1f / 3f).coerceIn(0f, 1f)
    )
}

/**
 * Symmetric in its arguments and ranges from 1 to 21; black on white gives 1.05 / 0.05 = 21.
 */
fun contrastRatio(a: Color, b: Color): Double {
    val la = a.luminance().toDouble()
    val lb = b.luminance().toDouble()
    val hi = maxOf(la, lb)
    val lo = minOf(la, lb)
    return (hi + 0.05) / (lo + 0.05)
}

/**
 * Returns [preferred] when it has at least [minRatio] contrast against [bg],
 * otherwise falls back to a near-black or white color that does; failing that,
 * [preferred] is tinted step by step toward black or white.
 */
fun readableOn(bg: Color, preferred: Color, minRatio: Double = 4.5): Color {
    // A translucent background is measured as if drawn over white.
    val opaqueBg = if (bg.alpha < 1f) bg.compositeOver(Color.White) else bg
    if (contrastRatio(preferred, opaqueBg) >= minRatio) return preferred
    val darkOn = Color(0xFF1D1A26)
    val lightOn = Color.White
    // The fallback is whichever of the near-black or white gives more contrast.
    val candidate = if (contrastRatio(darkOn, opaqueBg) >= contrastRatio(lightOn, opaqueBg)) {
        darkOn
    } else {
        lightOn
    }
    if (contrastRatio(candidate, opaqueBg) >= minRatio) return candidate
    var tinted = preferred
    var t = 0f
    // Tints in steps of 0.1 toward black or white; if t reaches 1 first, the last tint is returned
    // even if it is still below minRatio.
    while (t < 1f && contrastRatio(tinted, opaqueBg) < minRatio) {
        t += 0.1f
        tinted = lerp(preferred, if (candidate == darkOn) Color.Black else Color.White, t)
    }
    return tinted
}
