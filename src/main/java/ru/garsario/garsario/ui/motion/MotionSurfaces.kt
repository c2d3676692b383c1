/*
 * Wraps the Material 3 Surface and Card so a clickable one gets press motion and, over a usable
 * glass backdrop, has its container drawn by appGlass instead of by M3. Each wrapper first adds
 * pressMotion to the caller's modifier when it is clickable. It then passes that modifier through
 * surfaceGlass, which returns the modifier to use and the container colour to hand to M3. The same
 * remembered MutableInteractionSource goes to both pressMotion and the M3 click overload, so the
 * shrink follows the press that M3 itself handles.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.contentColorFor
import androidx.compose.material3.Card as M3Card
import androidx.compose.material3.Surface as M3Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import ru.garsario.garsario.ui.appGlass
import ru.garsario.garsario.ui.usableGlassBackdrop

/**
 * Over a usable glass backdrop the container is drawn as app glass (as ListItem does) and the M3
 * container turns transparent; otherwise the colour passes through untouched.
 */
@Composable
private fun Modifier.surfaceGlass(color: Color, contentColor: Color, shape: Shape): Pair<Modifier, Color> {
    // Without a backdrop the modifier and colour come back as given, so the M3 component paints
    // its own container.
    if (usableGlassBackdrop() == null) return this to color
    // A translucent colour is flattened onto the theme surface, so the glass starts from an opaque one.
    val surface = color.compositeOver(MaterialTheme.colorScheme.surface)
    // The M3 container must be transparent here, or its fill would cover the glass added to the
    // modifier.
    return appGlass(surface, contentColor, shape) to Color.Transparent
}

/**
 * M3 Surface. With [onClick] it is clickable and shrinks while pressed, unless [interactive] is
 * false: then it is a plain surface that takes no clicks.
 */
@Composable
fun Surface(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    interactive: Boolean = true,
    shape: Shape = RectangleShape,
    color: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = contentColorFor(color),
    content: @Composable () -> Unit,
) {
    // Remembered on every call, clickable or not, so the composition keeps one source when onClick
    // comes and goes.
    val source = remember { MutableInteractionSource() }
    // With interactive false, a given onClick is ignored: there is no press motion, and the
    // non-click overload is used.
    val clickable = onClick != null && interactive
    // glassed is the caller's modifier plus press motion and glass; container is the colour M3
    // should fill, which is transparent when glass is drawn.
    val (glassed, container) = modifier.let { if (clickable) it.pressMotion(source, true) else it }
        .surfaceGlass(color, contentColor, shape)
    if (clickable) {
        // The click overload shares source with pressMotion, so M3's own press interactions drive
        // the shrink.
        M3Surface(onClick, glassed, shape = shape, color = container, contentColor = contentColor, interactionSource = source, content = content)
    } else {
        M3Surface(glassed, shape = shape, color = container, contentColor = contentColor, content = content)
    }
}

/** M3 Card, clickable with press motion only when [onClick] is given. */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    shape: Shape = CardDefaults.shape,
    colors: CardColors = CardDefaults.cardColors(),
    content: @Composable ColumnScope.() -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val (glassed, container) = modifier.let { if (onClick != null) it.pressMotion(source, true) else it }
        .surfaceGlass(colors.containerColor, colors.contentColor, shape)
    // Only containerColor is replaced, so the content colours and disabled colours in colors pass
    // through unchanged.
    val cardColors = colors.copy(containerColor = container)
    // Only onClick decides clickability here; Card has no interactive switch.
    if (onClick != null) {
        M3Card(onClick, glassed, shape = shape, colors = cardColors, interactionSource = source, content = content)
    } else {
        M3Card(glassed, shape = shape, colors = cardColors, content = content)
    }
}
