/*
 * Draws the call background by handing the chat wallpaper mode, the heritage image URL from
 * settings and the current palette to WallpaperLayers. It then lays a black scrim over them whose
 * alpha depends on palette.isDark.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.ui.wallpaper.WallpaperLayers

/** Непрозрачность чёрного затемнения поверх обоев: слабее в тёмной теме, сильнее в светлой. */
fun callWallpaperScrim(dark: Boolean): Float = if (dark) 0.12f else 0.68f

/** Фон активного звонка: обои чата с затемняющим слоем по текущей теме. */
@Composable
fun CallWallpaper(modifier: Modifier = Modifier) {
    // Both flows are collected with lifecycle awareness, so the background recomposes whenever
    // settings or the wallpaper mode change.
    val settings by Xion.graph.settings().state.collectAsStateWithLifecycle()
    val mode by Xion.graph.localSettings().chatWallpaper.collectAsStateWithLifecycle()
    val palette = LocalAppPalette.current
    WallpaperLayers(
        mode,
        settings.heritageImageUrl,
        palette,
        modifier,
    ) {
        // matchParentSize sizes the scrim to the wallpaper without adding to the box's measured
        // size; alpha is 0.12 in dark themes and 0.68 in light ones.
        Box(
            Modifier.matchParentSize().background(Color.Black.copy(alpha = callWallpaperScrim(palette.isDark))),
        )
    }
}
