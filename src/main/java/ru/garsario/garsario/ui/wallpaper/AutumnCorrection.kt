package ru.garsario.garsario.ui.wallpaper

import androidx.compose.ui.graphics.Color
import ru.garsario.garsario.core.theme.AutumnWallpaperSettings

/**
 * Lightening veil tones of the autumn wallpaper.
 */
internal object AutumnCorrection {
    /**
     * Black in dark mode, white otherwise. The alpha is the lightening setting, or the
     * [AutumnLeaves.haze] value for the given distance when [distant] is set.
     */
    fun color(settings: AutumnWallpaperSettings, isDark: Boolean, distant: Boolean? = null): Color =
        (if (isDark) Color.Black else Color.White)
            .copy(alpha = if (distant == null) settings.lighteningAlpha else AutumnLeaves.haze(settings, distant))
}
