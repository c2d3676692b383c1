/*
 * Supplies the shared parts of the glass effect. A GlassBackdrop wraps a GraphicsLayer that
 * recordGlassBackdrop fills with a subtree's drawing and tags with its window. liveGlass later
 * redraws that layer, shifted to the node's position and blurred, beneath its own content.
 * Composition locals carry the backdrop down the tree, and the window check rejects a backdrop
 * recorded in another window. glassBacking and glassForeground search for colors that meet 4.5:1
 * contrast over black and white, and glassAllowed polls the system transparency setting.
 */
package ru.garsario.garsario.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.LocalAwtWindow
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Surface
import ru.garsario.garsario.core.theme.contrastRatio
import ru.garsario.garsario.ui.wallpaper.WindowsWallpaperPolicy

class GlassBackdrop(val layer: GraphicsLayer) {
    /**
     * Starts at Offset.Zero and this class never updates it.
     */
    var origin: Offset = Offset.Zero
    /**
     * Set by recordGlassBackdrop to the AWT window or the window info. While it is null,
     * sameGlassWindow accepts any window.
     */
    internal var windowInfo: Any? = null
}

/**
 * The backdrop that controlGlass and liveGlass sample. A null value makes both fall back to
 * drawing without glass.
 */
val LocalGlassBackdrop = staticCompositionLocalOf<GlassBackdrop?> { null }

val LocalSceneGlassBackdrop = staticCompositionLocalOf<GlassBackdrop?> { null }

/** Lowest opacity of [surface] at which [foreground] stays readable over both black and white. */
internal fun glassBacking(surface: Color, foreground: Color): Color {
    // Tries opacities from 55% up, so the backing is never fainter than 55%. It must pass 4.5:1
    // contrast over both black and white, the two extremes of whatever shows through.
    for (alpha in 55..100) {
        // The loop steps by 0.01, so the result is the first passing alpha among 0.55, 0.56 and so
        // on up to 1.0.
        val backing = surface.copy(alpha = alpha / 100f)
        if (
            listOf(Color.Black, Color.White).all {
                contrastRatio(foreground, backing.compositeOver(it)) >= 4.5
            }
        ) return backing
    }
    // No opacity in range passed, so the surface is used fully opaque.
    return surface.copy(alpha = 1f)
}

/**
 * Keeps preferred if it already reaches 4.51:1 over the backing composited on black and on white.
 * Otherwise it returns the smallest mix toward a pole that does.
 */
internal fun glassForeground(preferred: Color, backing: Color): Color {
    val backgrounds = listOf(Color.Black, Color.White).map(backing::compositeOver)
    fun readable(color: Color) = backgrounds.all { contrastRatio(color, it) >= 4.51 }
    if (readable(preferred)) return preferred
    // Binary-search the smallest shift towards black or white that makes the color readable.
    return listOf(Color.Black, Color.White)
        .filter(::readable)
        .map { pole ->
            var low = 0f; var high = 1f
            // After 24 halvings the shift is exact to within 2^-24. `high` only ever holds a
            // readable mix.
            repeat(24) { val mid = (low + high) / 2f; if (readable(lerp(preferred, pole, mid))) high = mid else low = mid }
            // Of the poles that are readable on their own, the one needing the smaller shift wins.
            // If neither is, `preferred` is returned unchanged.
            high to lerp(preferred, pole, high)
        }
        .minByOrNull { it.first }?.second ?: preferred
}

/**
 * Blurs a still bitmap through Skia into a new ImageBitmap of the same size. CLAMP tiling repeats
 * the edge pixels, so the borders do not fade out, and every Skia object is closed by use.
 */
internal fun blurPopupSnapshot(bitmap: ImageBitmap, radiusPx: Float): ImageBitmap {
    // Zero, negative, NaN or infinite radii throw IllegalArgumentException.
    require(radiusPx > 0f && radiusPx.isFinite())
    return Surface.makeRasterN32Premul(bitmap.width, bitmap.height).use { surface ->
        Image.makeFromBitmap(bitmap.asSkiaBitmap()).use { image ->
            ImageFilter.makeBlur(radiusPx, radiusPx, FilterTileMode.CLAMP).use { filter ->
                Paint().use { paint -> paint.imageFilter = filter; surface.canvas.drawImage(image, 0f, 0f, paint) }
            }
        }
        // Converted while the Skia surface is still open, since `use` closes it after this block.
        surface.makeImageSnapshot().use { it.toComposeImageBitmap() }
    }
}

/**
 * Glass is allowed only when the registry value is non-zero and WindowsWallpaperPolicy.allowed()
 * also returns true.
 */
private fun readSystemGlassPolicy(): Boolean =
    try {
        // A missing value or a non-Windows host throws, which reads as glass disabled.
        Advapi32Util.registryGetIntValue(
            WinReg.HKEY_CURRENT_USER,
            "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
            "EnableTransparency",
        ) != 0 && WindowsWallpaperPolicy.allowed()
    } catch (_: Throwable) { false }

/**
 * The state starts false, so glass stays off until the first read completes. The read runs on the
 * IO dispatcher because a registry query blocks, and remember keeps one function reference across
 * recompositions.
 */
@Composable
internal fun glassAllowed(
    focused: Boolean = LocalWindowInfo.current.isWindowFocused,
    readPolicy: () -> Boolean = remember { ::readSystemGlassPolicy },
): Boolean = produceState(false, focused) {
    // Polls every 5 s only while focused. On focus loss the loop stops and the last read value is
    // kept, because the state is not reset when the key changes.
    while (focused) { value = withContext(Dispatchers.IO) { readPolicy() }; delay(5_000) }
}.value

@Composable
internal fun Modifier.recordGlassBackdrop(source: GlassBackdrop?): Modifier {
    if (source == null) return this
    // The AWT window is preferred when present, and window info stands in otherwise.
    // sameGlassWindow compares either by identity.
    val window = LocalAwtWindow.current ?: LocalWindowInfo.current
    source.windowInfo = window
    // origin stores where the recorded content sits in the root, and liveGlass subtracts it to
    // align its sample.
    return onGloballyPositioned { source.origin = it.positionInRoot() }.drawWithContent {
        // Records the content into the shared layer, then draws that layer so the content still
        // shows.
        source.layer.record { this@drawWithContent.drawContent() }
        drawLayer(source.layer)
    }
}

/**
 * True when the backdrop has not recorded a window yet, or when it was recorded in the very same
 * window object.
 */
internal fun sameGlassWindow(sourceWindow: Any?, currentWindow: Any): Boolean =
    sourceWindow == null || sourceWindow === currentWindow

@Composable
internal fun usableGlassBackdrop(): GlassBackdrop? {
    // A null result here makes controlGlass use its opaque plate.
    val backdrop = LocalGlassBackdrop.current ?: return null
    val window = LocalAwtWindow.current ?: LocalWindowInfo.current
    return backdrop.takeIf { sameGlassWindow(it.windowInfo, window) }
}

@Composable
internal fun Modifier.liveGlass(
    sourceOverride: GlassBackdrop? = null,
    snapshotOverride: ImageBitmap? = null,
): Modifier {
    // An explicit source wins over the composition local. With neither, the modifier is returned
    // unchanged.
    val source = sourceOverride ?: LocalGlassBackdrop.current ?: return this
    // A snapshot override skips the window check because it draws a fixed image rather than the
    // shared layer.
    if (
        snapshotOverride == null &&
        !sameGlassWindow(source.windowInfo, LocalAwtWindow.current ?: LocalWindowInfo.current)
    ) return this
    // Each node gets its own layer, so the blur effect applies only to the sampled backdrop and
    // never to this node's content.
    val sampled = rememberGraphicsLayer()
    val location = remember { mutableStateOf(Offset.Zero) }
    return onGloballyPositioned { location.value = it.positionInRoot() }.drawWithContent {
        // Offset of this node within the backdrop. For a node at (100, 40) and origin (0, 0), the
        // backdrop is drawn shifted by (-100, -40).
        val at = location.value - source.origin
        if (snapshotOverride != null) {
            drawContext.transform.translate(-at.x, -at.y)
            // The transform is restored even if drawing throws.
            try { drawImage(snapshotOverride) } finally { drawContext.transform.translate(at.x, at.y) }
        } else {
            // The blur radius is 10dp converted at the current density, and it is reassigned on
            // every draw.
            sampled.renderEffect = BlurEffect(10.dp.toPx(), 10.dp.toPx(), TileMode.Clamp)
            sampled.record {
                drawContext.transform.translate(-at.x, -at.y)
                try { drawLayer(source.layer) } finally { drawContext.transform.translate(at.x, at.y) }
            }
            // Draws the layer as it was last recorded, so the glass shows the source's most recent
            // recording.
            drawLayer(sampled)
        }
        // Content is drawn last, over the sampled backdrop.
        drawContent()
    }
}
