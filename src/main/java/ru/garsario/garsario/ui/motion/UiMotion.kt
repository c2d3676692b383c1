/*
 * Wraps icons, labels, list items, press feedback and status text so that each one animates only
 * while motion is on. UiMotionProvider decides that flag from window focus and a wallpaper policy
 * it polls off the main thread, then publishes it through LocalUiMotionEnabled. Every other
 * composable here reads that local. When motion is off, it either sets durations to zero or skips
 * Crossfade. Semantics are set once on the outer modifier and cleared on the crossfaded children,
 * so screen readers hear one copy even while two overlap during a fade.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import ru.garsario.garsario.ui.wallpaper.WindowsWallpaperPolicy

/**
 * Defaults to true, so any content composed without UiMotionProvider above it still animates.
 */
val LocalUiMotionEnabled = staticCompositionLocalOf { true }

/** Timing rules shared by every animated control. */
object UiMotion {
    /** [millis] while motion is on, else 0, so a change lands at once. */
    fun duration(enabled: Boolean, millis: Int): Int = if (enabled) millis else 0

    /** A pressed, enabled control shrinks to 96% while motion is on; otherwise it keeps its size. */
    fun pressScale(pressed: Boolean, enabled: Boolean, motionEnabled: Boolean): Float =
        if (pressed && enabled && motionEnabled) 0.96f else 1f
}

/** Named durations of the app's own animations. */
object XionMotion {
    /** The elastic fly-out of the floating call menu. */
    const val BounceMs = 420
}

@Composable
fun LazyItemScope.motionItem(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
): Modifier {
    val motionEnabled = enabled && LocalUiMotionEnabled.current
    // A null spec turns that part of the item animation off. With motion on, items fade in and
    // move over 200 ms and fade out over 160 ms.
    return modifier.animateItem(
        fadeInSpec = if (motionEnabled) tween(200) else null,
        placementSpec = if (motionEnabled) tween(200) else null,
        fadeOutSpec = if (motionEnabled) tween(160) else null,
    )
}

@Composable
fun UiMotionProvider(content: @Composable () -> Unit) {
    val focused = LocalWindowInfo.current.isWindowFocused
    var allowed by remember { mutableStateOf(false) }
    // The effect restarts whenever focus changes. Resetting allowed first means motion stays off
    // after refocus until the first policy check returns true.
    LaunchedEffect(focused) {
        allowed = false
        // Re-check the wallpaper policy every 5 seconds while the window stays focused.
        while (focused) {
            allowed = withContext(Dispatchers.IO) { WindowsWallpaperPolicy.allowed() }
            delay(5_000)
        }
    }
    // Motion is on only when the window is focused and the last policy check allowed it.
    CompositionLocalProvider(LocalUiMotionEnabled provides (focused && allowed), content)
}

@Composable
fun motionColor(tint: Color): Color {
    // An unspecified tint is returned as it is instead of being animated.
    if (tint == Color.Unspecified) return tint
    val motionEnabled = LocalUiMotionEnabled.current
    // With motion off the duration is 0, so the colour jumps straight to the new tint.
    return animateColorAsState(
        targetValue = tint,
        animationSpec = tween(UiMotion.duration(motionEnabled, 200)),
        label = "iconColor",
    ).value
}

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    val motionEnabled = LocalUiMotionEnabled.current
    val animatedTint = motionColor(tint)
    // The size is fixed at 24 dp. The description goes on this outer node only, so the overlapping
    // icons inside Crossfade add nothing to semantics.
    val motionModifier = modifier.size(24.dp).clearAndSetSemantics {
        if (contentDescription != null) this.contentDescription = contentDescription
    }
    // Without motion the plain tint is used, and no crossfade runs when the vector changes.
    if (!motionEnabled) return Icon(imageVector, null, motionModifier, tint)
    // Crossfade is keyed on the vector, so swapping icons blends them over 160 ms while the tint
    // animates separately.
    Crossfade(imageVector, motionModifier, tween(160), label = "iconVector") {
        Icon(it, null, Modifier.fillMaxSize(), animatedTint)
    }
}

@Composable
fun MotionLabel(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    style: TextStyle = LocalTextStyle.current,
) {
    val animatedColor = motionColor(color)
    // The whole label is announced once from this node, whatever text is fading in or out below.
    val accessibleModifier = modifier.clearAndSetSemantics {
        this.text = AnnotatedString(text)
    }
    if (!LocalUiMotionEnabled.current) {
        Text(text, modifier = accessibleModifier, color = color, maxLines = 1, style = style)
        return
    }
    // Both the old and the new text are composed during the 160 ms fade, and each has its own
    // semantics cleared.
    Crossfade(text, accessibleModifier, tween(160), label = "label") {
        Text(it, modifier = Modifier.clearAndSetSemantics {}, color = animatedColor, maxLines = 1, style = style)
    }
}

@Composable
fun Icon(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // Forwards all four arguments unchanged to an Icon overload that takes a Painter.
    Icon(painter, contentDescription, modifier, tint)
}

@Composable
fun Icon(
    bitmap: ImageBitmap,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // Forwards all four arguments unchanged to an Icon overload that takes an ImageBitmap.
    Icon(bitmap, contentDescription, modifier, tint)
}

@Composable
fun Modifier.pressMotion(source: MutableInteractionSource, enabled: Boolean): Modifier {
    val scale = motionPressScale(source, enabled)
    // Scaling in graphicsLayer changes only how the control is drawn, so the layout size and
    // neighbours stay put.
    return graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

@Composable
fun motionPressScale(source: MutableInteractionSource, enabled: Boolean): Float {
    // For example, pressing an enabled control with motion on moves the scale from 1 to 0.96 over
    // 110 ms, and releasing it eases back.
    val pressed by source.collectIsPressedAsState()
    val motionEnabled = LocalUiMotionEnabled.current
    return animateFloatAsState(
        targetValue = UiMotion.pressScale(pressed, enabled, motionEnabled),
        animationSpec = tween(UiMotion.duration(motionEnabled, 110), easing = FastOutSlowInEasing),
        label = "buttonPress",
    ).value
}

@Composable
fun MotionStatusText(
    text: String?,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val motionEnabled = LocalUiMotionEnabled.current
    val animatedColor by animateColorAsState(
        color,
        animationSpec = tween(UiMotion.duration(motionEnabled, 200)),
        label = "statusColor",
    )
    // The marquee scrolls text that is too long, starting after 2.5 s and repeating with no
    // practical end.
    val marquee = Modifier.fillMaxWidth().basicMarquee(iterations = Int.MAX_VALUE, initialDelayMillis = 2500)
    // The 20 dp minimum height keeps the row from collapsing when the text is null or empty. A
    // null or blank text sets no spoken text.
    val accessibleModifier = modifier.heightIn(min = 20.dp).clearAndSetSemantics {
        if (!text.isNullOrBlank()) this.text = AnnotatedString(text)
    }
    Box(accessibleModifier) {
        // Without motion, long text is cut with an ellipsis instead of scrolling, and the target
        // colour is used directly.
        if (!motionEnabled) Text(text.orEmpty(), Modifier.fillMaxWidth().clearAndSetSemantics { }, color, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
        else Crossfade(text.orEmpty(), Modifier.fillMaxWidth(), tween(160), label = "statusText") {
            Text(it, marquee.clearAndSetSemantics { }, animatedColor, maxLines = 1, style = MaterialTheme.typography.labelLarge)
        }
    }
}
