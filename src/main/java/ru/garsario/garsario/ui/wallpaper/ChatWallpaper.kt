/*
 * Draws the chat background under the message list and picks a layer by wallpaper mode: a theme
 * gradient with drifting images, an admin heritage background, a plain fill, or an autumn host
 * that also takes the content. Two graphics layers are recorded as glass backdrops, one holding
 * only the wallpaper and one holding the whole scene. They are handed to descendants through
 * composition locals only when glass is allowed. The theme layer loads two bitmaps on the IO
 * dispatcher and advances a shared phase from frame timestamps, which each image reads in its
 * graphicsLayer block to shift by its own depth.
 */
package ru.garsario.garsario.ui.wallpaper

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.ChatWallpaperMode
import ru.garsario.garsario.core.theme.ChatWallpapers
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.ui.glassAllowed
import ru.garsario.garsario.ui.GlassBackdrop
import ru.garsario.garsario.ui.LocalGlassBackdrop
import ru.garsario.garsario.ui.LocalSceneGlassBackdrop
import ru.garsario.garsario.ui.recordGlassBackdrop
import ru.garsario.garsario.ui.heritage.HeritageBackground
import ru.garsario.garsario.ui.platform.resourceImage

/**
 * Рисует обои чата под [content] (списком сообщений). Режим берётся из
 * [ChatWallpaperViewModel]; при «Из админки» показывает heritage-фон с [adminUrl].
 * [WallpaperLayers] — чистый (тестируемый) рендер слоёв.
 */
@Composable
fun ChatWallpaper(
    adminUrl: String?,
    modifier: Modifier = Modifier,
    vm: ChatWallpaperViewModel = xionViewModel(),
    content: @Composable BoxScope.() -> Unit,
) {
    // Lifecycle-aware collection stops following mode changes while the screen is below STARTED.
    val mode by vm.mode.collectAsStateWithLifecycle()
    val palette = LocalAppPalette.current
    WallpaperLayers(mode, adminUrl, palette, modifier, content)
}

@Composable
fun WallpaperLayers(
    mode: ChatWallpaperMode,
    adminUrl: String?,
    palette: AppPalette,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // wallpaperLayer is recorded by the mode-specific layer only, while sceneLayer is recorded by
    // the outer Box, so it also captures content.
    val wallpaperLayer = androidx.compose.ui.graphics.rememberGraphicsLayer()
    val sceneLayer = androidx.compose.ui.graphics.rememberGraphicsLayer()
    val glassAllowed = glassAllowed()
    // Keyed on glassAllowed so toggling it replaces the backdrop; when glass is off, both locals
    // provide null.
    val wallpaperBackdrop = remember(wallpaperLayer, glassAllowed) {
        if (glassAllowed) GlassBackdrop(wallpaperLayer) else null
    }
    val sceneBackdrop = remember(sceneLayer, glassAllowed) {
        if (glassAllowed) GlassBackdrop(sceneLayer) else null
    }
    CompositionLocalProvider(
        LocalGlassBackdrop provides wallpaperBackdrop,
        LocalSceneGlassBackdrop provides sceneBackdrop,
    ) {
        Box(
            modifier = modifier
                .recordGlassBackdrop(sceneBackdrop)
                .background(palette.background),
        ) {
            // Autumn is branched out before the when because AutumnHost receives content itself,
            // so content is not called a second time here.
            if (mode == ChatWallpaperMode.Autumn) {
                // content передаётся в AutumnHost и здесь отдельно не вызывается.
                val autumnVm = xionViewModel<AutumnWallpaperViewModel>()
                val settings by autumnVm.settings.collectAsStateWithLifecycle()
                AutumnHost(palette, settings, content)
            } else {
                when (mode) {
                    ChatWallpaperMode.Theme -> ThemeWallpaperLayer(
                        palette,
                        modifier = Modifier
                            .matchParentSize()
                            .recordGlassBackdrop(wallpaperBackdrop),
                    )
                    // Heritage image is drawn at 0.3 opacity with an empty trailing content
                    // lambda.
                    ChatWallpaperMode.Admin -> HeritageBackground(
                        adminUrl,
                        modifier = Modifier
                            .matchParentSize()
                            .recordGlassBackdrop(wallpaperBackdrop),
                        opacity = 0.3f,
                        false,
                    ) {}
                    ChatWallpaperMode.Plain -> Box(
                        Modifier
                            .matchParentSize()
                            .recordGlassBackdrop(wallpaperBackdrop)
                            .background(palette.background),
                    )
                    // Keeps the when over the enum exhaustive; this branch is never taken because
                    // Autumn is handled above.
                    ChatWallpaperMode.Autumn -> Unit
                }
                // Called after the wallpaper so the messages stack above it in the Box.
                content()
            }
        }
    }
}

/**
 * Blocking resource reads, so the only caller runs this on Dispatchers.IO.
 */
fun loadThemeAssets(): ThemeAssets =
    ThemeAssets(
        mountains = resourceImage("drawable/chat_wallpaper_mountains_dense.png"),
        doodles = resourceImage("drawable/chat_wallpaper_doodles_dense.png"),
    )

/** Собственный слой темы: горы + рисунки + очень мягкая анимация. */
@Composable
fun ThemeWallpaperLayer(
    palette: AppPalette,
    modifier: Modifier = Modifier,
) {
    // Stays null until both bitmaps load, so only the gradient shows at first.
    val assets by produceState<ThemeAssets?>(null) {
        value = withContext(Dispatchers.IO) {
            loadThemeAssets()
        }
    }
    val style = remember(palette) { ChatWallpapers.style(palette) }
    // Modulate multiplies each image pixel by style.ink, tinting the drawings to the palette.
    val decorationFilter = remember(style) { ColorFilter.tint(style.ink, BlendMode.Modulate) }
    val motionPolicy = LocalWallpaperMotion.current
    val density = LocalDensity.current.density
    val phase = remember { mutableDoubleStateOf(0.0) }
    // Restarts when active flips; when inactive it returns at once and phase keeps its last value.
    LaunchedEffect(motionPolicy.active) {
        if (!motionPolicy.active) return@LaunchedEffect
        // First frame time is the baseline, so the first delta does not include time spent before
        // the loop.
        var previous = androidx.compose.runtime.withFrameNanos { it }
        while (true) {
            androidx.compose.runtime.withFrameNanos { now ->
                // Обновление не чаще ~32 мс; фаза зацикливается на 40 с.
                if (now - previous >= 32_000_000L) {
                    // At about 16 ms per frame the phase moves every second frame, e.g. delta
                    // 0.032 s; the modulo wraps 39.99 + 0.032 to about 0.022.
                    val delta = (now - previous).toDouble() / 1_000_000_000.0
                    phase.doubleValue = (phase.doubleValue + delta) % 40.0
                    previous = now
                }
            }
        }
    }
    // clipToBounds keeps the scaled and translated images from drawing outside the wallpaper area.
    Box(
        modifier
            .clipToBounds()
            .background(Brush.verticalGradient(listOf(style.top, style.bottom))),
    ) {
        // Both images share one phase; the mountains use depth 0.45 and the doodles 1, so the
        // mountains move less, giving parallax.
        assets?.let { files ->
            Image(
                bitmap = files.mountains,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                alpha = if (palette.isDark) 0.12f else 0.15f,
                colorFilter = decorationFilter,
                modifier = Modifier
                    .fillMaxSize()
                    .drift(phase, motionPolicy, density, 0.45f),
            )
            Image(
                bitmap = files.doodles,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                alpha = if (palette.isDark) 0.22f else 0.25f,
                colorFilter = decorationFilter,
                modifier = Modifier
                    .fillMaxSize()
                    .drift(phase, motionPolicy, density, 1f),
            )
        }
    }
}

/**
 * Phase is read inside the graphicsLayer block, so each phase change updates the layer without
 * recomposing ThemeWallpaperLayer.
 */
private fun Modifier.drift(
    phase: MutableDoubleState,
    policy: WallpaperMotionPolicy,
    density: Float,
    depthMultiplier: Float,
): Modifier = graphicsLayer {
    val translation = WallpaperMotion.offset(phase.doubleValue, policy.strength)
    // Scale is recomputed from the current layer size each time the block runs, so resizing
    // updates it too.
    val scale = WallpaperMotion.scale(size.width, size.height, density)
    scaleX = scale
    scaleY = scale
    // The offset is multiplied by density and depth, e.g. x = 4 with density 2.75 and depth 0.45
    // gives 4.95 px.
    translationX = translation.x * density * depthMultiplier
    translationY = translation.y * density * depthMultiplier
}

/**
 * Holds the two decoded bitmaps that produceState delivers together in one step.
 */
data class ThemeAssets(
    val mountains: ImageBitmap,
    val doodles: ImageBitmap,
)
