package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import kotlin.math.min
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.contrastRatio
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.core.theme.vividReadTick

/**
 * Цвета чата — из [ColorScheme] активной темы (свой пузырь = primaryContainer, чужой = surface);
 * галочки учитывают [AppPalette], если она передана.
 */
object ChatColors {

    /** Галочка «прочитано» для светлой и тёмной темы. */
    val READ_LIGHT = Color(0xFF0B63CE)
    val READ_DARK = Color(0xFF7FD4FF)

    /** Фон плашки дня: surface, затемнённый к чёрному до 0.65 от наименьшей яркости surface/primaryContainer. */
    fun dayBackground(scheme: ColorScheme): Color {
        // Example: surface luminance 0.9 and primaryContainer 0.5 give a target of 0.5 × 0.65 =
        // 0.325.
        val target = min(scheme.surface.luminance(), scheme.primaryContainer.luminance()) * 0.65f
        // Starting lo at 0.2 means the result is always at least 20% toward black, even if surface
        // is already dark enough.
        var lo = 0.2f
        var hi = 1f
        // Twenty halvings shrink the 0.2–1 range to under 1e-6.
        repeat(20) {
            val mid = (lo + hi) / 2f
            if (mix(scheme.surface, Color.Black, mid).luminance() <= target) hi = mid else lo = mid
        }
        // hi is returned because it is the side that has met the target.
        return mix(scheme.surface, Color.Black, hi)
    }

    // Минимальный контраст галочки «доставлено» к фону.
    const val TICK_MIN_CONTRAST = 3.0

    /** Галочка «прочитано»: из ячейки палитры `tickRead` (если есть) с учётом темы и [bg]. */
    fun tickRead(palette: AppPalette?, bg: Color, dark: Boolean): Color =
        vividReadTick(palette?.tickRead, dark, bg)

    /** Одна серая «доставлено»: ячейка `tick`, контрастная к [bg]; иначе [fallback]. */
    fun tick(palette: AppPalette?, bg: Color, fallback: Color): Color =
        palette?.tick?.let { toneWithContrast(it, bg, TICK_MIN_CONTRAST) } ?: fallback

    /** Цвета пузырей; галочки берутся из [palette], если она задана. */
    fun bubbles(
        scheme: ColorScheme,
        dark: Boolean,
        palette: AppPalette? = null,
    ): BubbleColors {
        val mineBg = scheme.primaryContainer
        val mineText = scheme.onPrimaryContainer
        val otherBg = scheme.surface
        val otherText = scheme.onSurface
        // Flattening 78% alpha onto the bubble gives readableOn an opaque color.
        val mineMeta = readableOn(mineBg, mineText.copy(alpha = 0.78f).compositeOver(mineBg))
        return BubbleColors(
            mineBackground = mineBg,
            mineText = mineText,
            mineMeta = mineMeta,
            mineAccent = mineText, // читаемая на primaryContainer, без приглушения прозрачностью
            read = tickRead(palette, mineBg, dark),
            failed = toneWithContrast(scheme.error, mineBg),
            otherBackground = otherBg,
            otherText = otherText,
            otherMeta = readableOn(otherBg, scheme.onSurfaceVariant),
            otherBorder = scheme.primary.copy(alpha = 0.18f),
            // Контрастная на своём (surface) фоне.
            otherAccent = toneWithContrast(scheme.primary, otherBg),
            otherRead = tickRead(palette, otherBg, dark),
            mineTick = tick(palette, mineBg, mineMeta),
        )
    }

    /**
     * Цвет, контрастный фону [bg] не менее [minRatio]. Уже в норме — возвращает [color] как есть.
     * Иначе сдвигает его к чёрному и к белому и берёт вариант с меньшим сдвигом; если ни один
     * не даёт нормы — чистый чёрный или белый, что контрастнее.
     */
    fun toneWithContrast(color: Color, bg: Color, minRatio: Double = 4.5): Color {
        // The contrast formula needs an opaque background, so a translucent one is taken as drawn
        // over white.
        val opaqueBg = if (bg.alpha < 1f) bg.compositeOver(Color.White) else bg
        if (contrastRatio(color, opaqueBg) >= minRatio) return color
        val candidates = listOfNotNull(
            search(color, opaqueBg, Color.Black, minRatio),
            search(color, opaqueBg, Color.White, minRatio),
        )
        // The candidate with the smaller shift stays closest to the original hue.
        if (candidates.isNotEmpty()) return candidates.minBy { it.second }.first
        // Neither shift reached minRatio, so fall back to the stronger pole.
        return if (contrastRatio(Color.Black, opaqueBg) >= contrastRatio(Color.White, opaqueBg)) Color.Black else Color.White
    }

    /** Наименьший сдвиг [color] к [pole] с контрастом >= [minRatio]; пара (цвет, доля сдвига) либо null. */
    private fun search(color: Color, bg: Color, pole: Color, minRatio: Double): Pair<Color, Float>? {
        // When the pole itself falls short, this direction yields no candidate.
        if (contrastRatio(pole, bg) < minRatio) return null
        var lo = 0f
        var hi = 1f
        repeat(20) {
            val mid = (lo + hi) / 2f
            // Bisection treats contrast as rising toward the pole; keeping hi keeps the passing
            // side.
            if (contrastRatio(mix(color, pole, mid), bg) >= minRatio) hi = mid else lo = mid
        }
        return mix(color, pole, hi) to hi
    }

    /**
     * Straight per-channel blend of stored components; alpha is forced to 1, so the result is
     * always opaque.
     */
    private fun mix(a: Color, b: Color, t: Float) =
        Color(a.red + (b.red - a.red) * t, a.green + (b.green - a.green) * t, a.blue + (b.blue - a.blue) * t, 1f)
}
