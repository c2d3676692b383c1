/*
 * Wraps the Material3 list item so that a row over a usable glass backdrop draws its own glass
 * surface and recolours its content for that surface. Without a backdrop, the stock item renders
 * unchanged. The backdrop check, the flattened surface and the resolved glass colours are each
 * computed once, and both the colour set and the modifier are chosen from the same flag. Every
 * call to the caller's content slots and elevations is forwarded as is.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ListItem as officialListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.AppGlassColors
import ru.garsario.garsario.ui.appGlass
import ru.garsario.garsario.ui.appGlassColors
import ru.garsario.garsario.ui.usableGlassBackdrop

/**
 * Mirrors the Material3 ListItem parameters; the official one is imported as officialListItem to
 * avoid the name clash.
 */
@Composable
fun ListItem(
    headlineContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    overlineContent: (@Composable () -> Unit)? = null,
    supportingContent: (@Composable () -> Unit)? = null,
    leadingContent: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    colors: ListItemColors = ListItemDefaults.colors(),
    tonalElevation: Dp = ListItemDefaults.Elevation,
    shadowElevation: Dp = ListItemDefaults.Elevation,
) {
    // Both branches below key on this single flag, so a transparent container is only ever paired
    // with the glass modifier that supplies the row's background.
    val backgroundAvailable = usableGlassBackdrop() != null
    // compositeOver flattens a translucent containerColor onto the theme surface, so the glass
    // gets an opaque base; a fully transparent container yields the plain surface color.
    val rowSurface = colors.containerColor.compositeOver(MaterialTheme.colorScheme.surface)
    // The caller's headline colour is the requested foreground. The result is computed even when
    // no backdrop is usable, but only the glass branch reads it.
    val glass: AppGlassColors = appGlassColors(rowSurface, colors.headlineColor, backgroundAvailable)
    // Secondary colors are checked against glass.backing, not rowSurface, since that is what they
    // are drawn over.
    fun ink(preferred: Color): Color = fieldInk(preferred, glass.backing)

    // Over a glass backdrop the row draws its own glass surface, so the list item container stays transparent.
    val rowColors = if (backgroundAvailable) {
        // The headline takes glass.foreground directly because appGlassColors already resolved it
        // from headlineColor. Every other content slot, including the disabled headline, goes
        // through ink. Slots not named here keep the caller's values through copy.
        colors.copy(
            containerColor = Color.Transparent,
            headlineColor = glass.foreground,
            leadingIconColor = ink(colors.leadingIconColor),
            overlineColor = ink(colors.overlineColor),
            supportingTextColor = ink(colors.supportingTextColor),
            trailingIconColor = ink(colors.trailingIconColor),
            disabledHeadlineColor = ink(colors.disabledHeadlineColor),
            disabledLeadingIconColor = ink(colors.disabledLeadingIconColor),
            disabledTrailingIconColor = ink(colors.disabledTrailingIconColor),
        )
    } else {
        // Without a usable backdrop, colors and modifier pass through untouched and the row
        // behaves as the stock ListItem.
        colors
    }
    // appGlass receives the same rowSurface and headline colour given to appGlassColors, so the
    // material drawn matches the tone the colours were picked for.
    val rowModifier = if (backgroundAvailable) {
        // Appended after the caller's modifier, so caller padding sits outside the 18dp glass
        // shape.
        modifier.appGlass(rowSurface, colors.headlineColor, RoundedCornerShape(18.dp))
    } else {
        modifier
    }
    // Tonal and shadow elevation are forwarded in both modes, so they still apply on top of the
    // glass surface.
    officialListItem(
        headlineContent = headlineContent,
        modifier = rowModifier,
        overlineContent = overlineContent,
        supportingContent = supportingContent,
        leadingContent = leadingContent,
        trailingContent = trailingContent,
        colors = rowColors,
        tonalElevation = tonalElevation,
        shadowElevation = shadowElevation,
    )
}
