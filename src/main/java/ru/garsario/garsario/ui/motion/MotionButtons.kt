/*
 * Wraps the Material 3 buttons, icon buttons and floating action buttons so each one gets press
 * motion. Every wrapper remembers one MutableInteractionSource and hands it both to pressMotion
 * and to the M3 component, so the motion reacts to the same presses the component handles.
 * IconButton is the only wrapper that adds a round glass plate. It does so only when
 * LocalControlGlass is true and usableGlassBackdrop() returns non-null. Callers that already draw
 * glass behind their controls provide false to suppress it.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button as M3Button
import androidx.compose.material3.ExtendedFloatingActionButton as M3ExtendedFloatingActionButton
import androidx.compose.material3.FilledIconButton as M3FilledIconButton
import androidx.compose.material3.FloatingActionButton as M3FloatingActionButton
import androidx.compose.material3.IconButton as M3IconButton
import androidx.compose.material3.OutlinedButton as M3OutlinedButton
import androidx.compose.material3.TextButton as M3TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import ru.garsario.garsario.ui.controlGlass
import ru.garsario.garsario.ui.usableGlassBackdrop

/**
 * Whether icon controls draw their own glass plate over a wallpaper. Places that already draw
 * glass behind their controls (text field slots, the chat header) switch it off.
 */
val LocalControlGlass = staticCompositionLocalOf { true }

/** M3 Button that shrinks a little while pressed. */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // One source feeds both the press motion and the button, so they see the same presses.
    val source = remember { MutableInteractionSource() }
    // pressMotion is chained after the caller's modifier and gets the same enabled flag the button
    // uses, so the motion and the click handling agree on whether the button is active.
    M3Button(
        onClick = onClick,
        modifier = modifier.pressMotion(source, enabled),
        enabled = enabled,
        colors = colors,
        contentPadding = contentPadding,
        interactionSource = source,
        content = content,
    )
}

/** M3 TextButton with the same press motion as [Button]. */
@Composable
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // Remembered without keys, so the same source object is kept across recompositions and both
    // consumers keep observing one stream of interactions.
    val source = remember { MutableInteractionSource() }
    // None of these button wrappers take an interactionSource parameter, so a caller cannot
    // observe the presses; the source stays private to the wrapper.
    M3TextButton(
        onClick = onClick,
        modifier = modifier.pressMotion(source, enabled),
        enabled = enabled,
        colors = colors,
        contentPadding = contentPadding,
        interactionSource = source,
        content = content,
    )
}

/** M3 OutlinedButton with the same press motion as [Button]. */
@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // Same single-source pattern as Button, so press motion and the outlined button see identical
    // presses.
    val source = remember { MutableInteractionSource() }
    // No colors parameter is exposed, so the M3 outlined defaults always apply.
    M3OutlinedButton(
        onClick = onClick,
        modifier = modifier.pressMotion(source, enabled),
        enabled = enabled,
        contentPadding = contentPadding,
        interactionSource = source,
        content = content,
    )
}

/**
 * M3 IconButton with press motion. Over a usable glass backdrop, and while
 * [LocalControlGlass] allows it, a round glass plate keeps the icon readable on the wallpaper.
 */
@Composable
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: IconButtonColors = IconButtonDefaults.iconButtonColors(),
    content: @Composable () -> Unit,
) {
    // This source is shared by pressMotion, the glass modifier chain and the M3 icon button.
    val source = remember { MutableInteractionSource() }
    // glass is false when an enclosing CompositionLocalProvider sets LocalControlGlass to false,
    // as fieldSlot does for every text field slot, or when usableGlassBackdrop() returns null;
    // either one alone removes the plate.
    val glass = LocalControlGlass.current && usableGlassBackdrop() != null
    // A transparent container has no colour of its own, so the plate takes the theme surface.
    val plate = colors.containerColor.takeIf { it != Color.Transparent } ?: MaterialTheme.colorScheme.surface
    // colors is still passed through unchanged, so the button applies its own container colour as
    // well; the plate only borrows containerColor when it is not transparent.
    M3IconButton(
        onClick = onClick,
        modifier = modifier.pressMotion(source, enabled).let {
            // The circle clip sits before controlGlass in the chain. controlGlass receives the
            // plate colour and the icon's content colour. When glass is false, the modifier is
            // exactly the caller's modifier plus press motion.
            if (glass) it.clip(CircleShape).controlGlass(plate, colors.contentColor) else it
        },
        enabled = enabled,
        colors = colors,
        interactionSource = source,
        content = content,
    )
}

/** M3 FilledIconButton with press motion; its filled container needs no glass plate. */
@Composable
fun FilledIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // One remembered source feeds both press motion and the filled icon button.
    val source = remember { MutableInteractionSource() }
    // No colors parameter is exposed, so the M3 filled icon button defaults always apply.
    M3FilledIconButton(
        onClick = onClick,
        modifier = modifier.pressMotion(source, enabled),
        enabled = enabled,
        interactionSource = source,
        content = content,
    )
}

/** M3 FloatingActionButton with press motion. */
@Composable
fun FloatingActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // One remembered source feeds both press motion and the floating action button.
    val source = remember { MutableInteractionSource() }
    // This wrapper has no enabled parameter, so pressMotion always receives true.
    M3FloatingActionButton(
        onClick = onClick,
        modifier = modifier.pressMotion(source, true),
        interactionSource = source,
        content = content,
    )
}

/** M3 ExtendedFloatingActionButton (text and icon) with press motion. */
@Composable
fun ExtendedFloatingActionButton(
    text: @Composable () -> Unit,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One remembered source feeds both press motion and the extended floating action button.
    val source = remember { MutableInteractionSource() }
    // As with FloatingActionButton, there is no enabled flag, so pressMotion is always given true.
    // text and icon are passed through untouched.
    M3ExtendedFloatingActionButton(
        text = text,
        icon = icon,
        onClick = onClick,
        modifier = modifier.pressMotion(source, true),
        interactionSource = source,
    )
}
