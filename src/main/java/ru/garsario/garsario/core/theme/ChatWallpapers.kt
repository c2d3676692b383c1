/*
 * Maps an app palette to chat wallpaper colours, using fixed light or dark tables for known
 * families and colours derived from the palette itself otherwise. It also smooths a gravity-driven
 * tilt value step by step and decides whether wallpaper motion may run at all.
 */
package ru.garsario.garsario.core.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import kotlin.ranges.coerceIn

object ChatWallpapers {
    val families = listOf(
        "lavender",
        "mint",
        "peach",
        "alania",
        "emerald",
        "sky",
        "graphite",
        "turquoise",
        "sunset",
    )

    // Top, bottom and ink colours per family, in the same order as families.
    private val light = listOf(
        Triple(0xFFF7F1FF, 0xFFECE3F9, 0xFF9374BD),
        Triple(0xFFF2FAF5, 0xFFE3F0E8, 0xFF659584),
        Triple(0xFFFFF5EF, 0xFFF7E5DA, 0xFFB98770),
        Triple(0xFFFBF5EF, 0xFFF0E5DE, 0xFFA27678),
        Triple(0xFFF3F8EF, 0xFFE1EDDF, 0xFF719479),
        Triple(0xFFF0F7FF, 0xFFE0ECFA, 0xFF739BC4),
        Triple(0xFFF5F5F5, 0xFFE6E8EA, 0xFF858D94),
        Triple(0xFFF0FAFA, 0xFFDDEFF0, 0xFF6AA1A5),
        Triple(0xFFFFF3E8, 0xFFF4DECF, 0xFFBF8E77),
    )

    /**
     * Dark counterparts of the light table, indexed like families; both tables must keep one entry
     * per family or the lookup in style goes out of range.
     */
    private val dark = listOf(
        Triple(0xFF211B34, 0xFF302442, 0xFFB39CCD),
        Triple(0xFF122A22, 0xFF1C372D, 0xFF91B5A5),
        Triple(0xFF2C201D, 0xFF402D27, 0xFFC5A18C),
        Triple(0xFF2C171D, 0xFF40242B, 0xFFC4949E),
        Triple(0xFF102A24, 0xFF173D31, 0xFF85B29C),
        Triple(0xFF122237, 0xFF1D3550, 0xFF94B1D0),
        Triple(0xFF202326, 0xFF303438, 0xFFA8AFB5),
        Triple(0xFF0E2830, 0xFF19404A, 0xFF85B5BA),
        Triple(0xFF281D30, 0xFF422B39, 0xFFD1A493)
    )

    fun style(palette: AppPalette): ChatWallpaperStyle {
        val index = families.indexOf(palette.family)
        // Families not in the list use the palette background on top and blend it toward primary
        // for the bottom, by 10% in dark and 6% in light.
        if (index < 0) return ChatWallpaperStyle(
            top = palette.background,
            bottom = lerp(palette.background, palette.primary, if (palette.isDark) 0.10f else 0.06f),
            ink = palette.textSecondary
        )
        val raw = (if (palette.isDark) dark else light)[index]
        return ChatWallpaperStyle(Color(raw.first), Color(raw.second), Color(raw.third))
    }

    fun smoothTilt(previous: Float, relativeGravity: Float): Float {
        // Gravity is divided by 4 and clamped to [-1, 1], and each call moves 12% of the way
        // toward that target; for example, previous 0 and gravity 2 give target 0.5 and return
        // 0.06.
        val target = (relativeGravity / 4f).coerceIn(-1f, 1f)
        return (previous + (target - previous) * 0.12f).coerceIn(-1f, 1f)
    }

    /**
     * Motion is allowed only for Theme and Autumn modes, and only when enabled, system animations
     * and resumed are all true.
     */
    fun motionAllowed(mode: ChatWallpaperMode, enabled: Boolean, systemAnimations: Boolean, resumed: Boolean) =
        (mode == ChatWallpaperMode.Theme || mode == ChatWallpaperMode.Autumn) && enabled && systemAnimations && resumed
}
