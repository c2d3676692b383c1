/*
 * Wraps the Material 3 chips so they sit on the app glass material instead of their own container.
 * Each chip flattens its container colour onto the theme surface, picks an ink colour, and calls
 * chipTone to get the glass tone. The tone's backing is the colour every label and icon slot
 * resolves its content colour against through chipSlot. chipMaterial adds the minimum size, press
 * motion and appGlass around the chip, and the M3 container colours are set to transparent so only
 * that glass shows. A caller's interactionSource is reused, or one is remembered, and that same
 * source reaches both pressMotion and the chip.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.ChipColors
import androidx.compose.material3.ChipElevation
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.SelectableChipElevation
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.AssistChip as M3AssistChip
import androidx.compose.material3.FilterChip as M3FilterChip
import androidx.compose.material3.InputChip as M3InputChip
import androidx.compose.material3.SuggestionChip as M3SuggestionChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.AppGlassColors
import ru.garsario.garsario.ui.appGlass
import ru.garsario.garsario.ui.appGlassColors
import ru.garsario.garsario.ui.glassForeground
import ru.garsario.garsario.ui.usableGlassBackdrop

/**
 * The tone is recomputed whenever a usable backdrop appears or disappears, not only when the
 * colours change, because appGlassColors takes that flag as its third input.
 */
@Composable
private fun chipTone(surface: Color, ink: Color): AppGlassColors {
    // Reading the backdrop here, rather than in each chip, gives all four chips the same rule for
    // when the tone must be rebuilt.
    val sampled = usableGlassBackdrop() != null
    // Keyed on all three values. A change in surface, ink or backdrop presence builds a new
    // AppGlassColors, and otherwise the same instance is reused across recompositions.
    return remember(surface, ink, sampled) { appGlassColors(surface, ink, sampled) }
}

/**
 * The 48.dp minimum size is applied before the caller's modifier, so a smaller caller size is
 * raised to 48.dp rather than shrinking the touch area. Press motion and glass come after the
 * caller's modifier, so they draw inside any caller padding.
 */
@Composable
private fun Modifier.chipMaterial(
    surface: Color,
    ink: Color,
    shape: Shape,
    source: MutableInteractionSource,
    enabled: Boolean,
): Modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp)
    .then(this)
    .pressMotion(source, enabled)
    .appGlass(surface, ink, shape)

/**
 * A composition-locals-only scope that gives one chip slot a content colour resolved against the
 * chip's glass backing. Enabled slots are fully opaque; disabled slots keep the alpha of the
 * incoming content colour.
 */
@Composable
private fun chipSlot(
    backing: Color,
    enabled: Boolean,
    content: @Composable () -> Unit,
) {
    // This is the content colour the M3 chip supplies to this slot, which already reflects
    // enabled, disabled and selected state.
    val preferred = LocalContentColor.current
    // Keyed on preferred, backing and enabled, so selecting or disabling the chip, which changes
    // the colour M3 supplies, recomputes the ink. For example, with enabled true and an incoming
    // alpha of 0.38, the result still comes out at alpha 1.
    val ink = remember(preferred, backing, enabled) {
        // Alpha is forced to 1 so glassForeground compares an opaque colour with the backing. A
        // disabled incoming alpha is put back afterwards: a colour at alpha 0.38 comes out at
        // 0.38.
        glassForeground(preferred.copy(alpha = 1f), backing)
            .copy(alpha = if (enabled) 1f else preferred.alpha)
    }
    // CompositionLocalProvider adds no layout node, so the slot content is laid out exactly as M3
    // places it; only the colour it reads changes.
    CompositionLocalProvider(LocalContentColor provides ink, content = content)
}

/**
 * Null stays null, so the M3 chip still sees the slot as absent rather than as an empty
 * composable.
 */
private fun chipSlotContent(
    backing: Color,
    enabled: Boolean,
    content: (@Composable () -> Unit)?,
): (@Composable () -> Unit)? = if (content == null) null else {
    { chipSlot(backing, enabled, content) }
}

/**
 * M3 FilterChip over the app glass material. [glassSurface] defaults to the M3 container colour
 * for the selected / unselected state.
 *
 * Slots (leadingIcon/trailingIcon/label) take their content colour from the shared slot rule.
 */
@Composable
fun FilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    shape: Shape = FilterChipDefaults.shape,
    colors: SelectableChipColors = FilterChipDefaults.filterChipColors(),
    elevation: SelectableChipElevation = FilterChipDefaults.filterChipElevation(),
    border: BorderStroke? = FilterChipDefaults.filterChipBorder(enabled = enabled, selected = selected),
    interactionSource: MutableInteractionSource? = null,
    glassSurface: Color = if (selected) {
        // Selected chips default to the secondary container, and unselected ones to the plain
        // surface.
        MaterialTheme.colorScheme.secondaryContainer
    } else {
        // For an opaque theme surface, compositing it over itself in the body returns the same
        // colour, so the unselected default reaches chipTone unchanged.
        MaterialTheme.colorScheme.surface
    },
) {
    // Resolve a stable source so the material layer and the press affordance observe the SAME
    // interactions.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    // A translucent glassSurface is flattened onto the theme surface so the tone is worked out
    // from an opaque colour. For example, secondaryContainer at alpha 0.5 becomes an even mix of
    // the two.
    val surface = glassSurface.compositeOver(MaterialTheme.colorScheme.surface)
    // The ink follows the M3 on-colour that matches the default glassSurface for this selection
    // state.
    val ink = if (selected) {
        // This pairs with the secondaryContainer default. A caller who passes a different
        // glassSurface still gets this ink, so glass and ink can come from different roles.
        MaterialTheme.colorScheme.onSecondaryContainer
    } else {
        // This pairs with the surface default used for unselected chips.
        MaterialTheme.colorScheme.onSurface
    }
    // tone.backing is the colour that every slot resolves its content colour against.
    val tone = chipTone(surface = surface, ink = ink)
    // Containers are made transparent here, and the glass is drawn by chipMaterial, so the M3
    // container never covers it.
    M3FilterChip(
        selected = selected,
        onClick = onClick,
        label = { chipSlot(tone.backing, enabled, label) },
        modifier = modifier.chipMaterial(surface, ink, shape, source, enabled),
        enabled = enabled,
        leadingIcon = chipSlotContent(tone.backing, enabled, leadingIcon),
        trailingIcon = chipSlotContent(tone.backing, enabled, trailingIcon),
        shape = shape,
        // Transparent containers so the glass material shows through.
        colors = colors.copy(
            containerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            selectedContainerColor = Color.Transparent,
            disabledSelectedContainerColor = Color.Transparent,
        ),
        elevation = elevation,
        border = border,
        interactionSource = source,
    )
}

/** M3 InputChip over the app glass material. */
@Composable
fun InputChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: (@Composable () -> Unit)? = null,
    avatar: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    shape: Shape = InputChipDefaults.shape,
    colors: SelectableChipColors = InputChipDefaults.inputChipColors(),
    elevation: SelectableChipElevation = InputChipDefaults.inputChipElevation(),
    border: BorderStroke? = InputChipDefaults.inputChipBorder(enabled = enabled, selected = selected),
    interactionSource: MutableInteractionSource? = null,
    glassSurface: Color = if (selected) {
        // Same default as FilterChip: selected input chips sit on the secondary container.
        MaterialTheme.colorScheme.secondaryContainer
    } else {
        // Unselected input chips fall back to the plain theme surface.
        MaterialTheme.colorScheme.surface
    },
) {
    // A caller-supplied source is used as-is. Otherwise one is remembered, so press motion and the
    // chip observe the same interactions.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    // Same flattening as FilterChip: a translucent glassSurface is laid over the theme surface
    // before the tone is derived.
    val surface = glassSurface.compositeOver(MaterialTheme.colorScheme.surface)
    // The ink depends only on selected, not on glassSurface, and uses the same split as
    // FilterChip.
    val ink = if (selected) {
        // This is the on-colour for the selected default surface.
        MaterialTheme.colorScheme.onSecondaryContainer
    } else {
        // This is the on-colour for the unselected default surface.
        MaterialTheme.colorScheme.onSurface
    }
    // tone.backing feeds the label and both icon slots. chipMaterial instead receives surface and
    // ink directly, so the glass and the slot colours start from the same two inputs.
    val tone = chipTone(surface = surface, ink = ink)
    // avatar is passed through without chipSlot, so it keeps the content colour M3 gives it.
    M3InputChip(
        selected = selected,
        onClick = onClick,
        label = { chipSlot(tone.backing, enabled, label) },
        modifier = modifier.chipMaterial(surface, ink, shape, source, enabled),
        enabled = enabled,
        leadingIcon = chipSlotContent(tone.backing, enabled, leadingIcon),
        avatar = avatar,
        trailingIcon = chipSlotContent(tone.backing, enabled, trailingIcon),
        shape = shape,
        colors = colors.copy(
            containerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            selectedContainerColor = Color.Transparent,
            disabledSelectedContainerColor = Color.Transparent,
        ),
        elevation = elevation,
        border = border,
        interactionSource = source,
    )
}

/** M3 AssistChip over the app glass material. */
@Composable
fun AssistChip(
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    shape: Shape = AssistChipDefaults.shape,
    colors: ChipColors = AssistChipDefaults.assistChipColors(),
    elevation: ChipElevation = AssistChipDefaults.assistChipElevation(),
    border: BorderStroke? = AssistChipDefaults.assistChipBorder(enabled = enabled),
    interactionSource: MutableInteractionSource? = null,
) {
    // The caller's source is used as-is when given; otherwise a remembered one keeps press motion
    // and the chip on one interaction stream.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    // The glass surface comes from the caller's ChipColors for the current enabled state. A
    // transparent container flattens to exactly the theme surface.
    val surface = (if (enabled) colors.containerColor else colors.disabledContainerColor)
        .compositeOver(MaterialTheme.colorScheme.surface)
    // The ink is the enabled or disabled label colour, matching the container choice above.
    val ink = if (enabled) colors.labelColor else colors.disabledLabelColor
    // AssistChip has no selected state, so the tone follows only enabled, through both surface and
    // ink.
    val tone = chipTone(surface = surface, ink = ink)
    // ChipColors carries only an enabled and a disabled container, so only those two are cleared
    // to let the glass show through.
    M3AssistChip(
        onClick = onClick,
        label = { chipSlot(tone.backing, enabled, label) },
        modifier = modifier.chipMaterial(surface, ink, shape, source, enabled),
        enabled = enabled,
        leadingIcon = chipSlotContent(tone.backing, enabled, leadingIcon),
        trailingIcon = chipSlotContent(tone.backing, enabled, trailingIcon),
        shape = shape,
        colors = colors.copy(
            containerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
        ),
        elevation = elevation,
        border = border,
        interactionSource = source,
    )
}

/** M3 SuggestionChip over the app glass material. */
@Composable
fun SuggestionChip(
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
    shape: Shape = SuggestionChipDefaults.shape,
    colors: ChipColors = SuggestionChipDefaults.suggestionChipColors(),
    elevation: ChipElevation = SuggestionChipDefaults.suggestionChipElevation(),
    border: BorderStroke? = SuggestionChipDefaults.suggestionChipBorder(enabled = enabled),
    interactionSource: MutableInteractionSource? = null,
) {
    // As in AssistChip, one source is shared by press motion and the chip, either the caller's or
    // a remembered one.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    // Same derivation as AssistChip: the enabled or disabled container is flattened onto the theme
    // surface.
    val surface = (if (enabled) colors.containerColor else colors.disabledContainerColor)
        .compositeOver(MaterialTheme.colorScheme.surface)
    // The ink follows the same enabled/disabled split as the container.
    val ink = if (enabled) colors.labelColor else colors.disabledLabelColor
    // The tone changes when enabled flips, because both surface and ink are picked by enabled.
    val tone = chipTone(surface = surface, ink = ink)
    // SuggestionChip has a single optional icon slot. It goes through chipSlotContent like the
    // other chips' icons, so null still means no icon.
    M3SuggestionChip(
        onClick = onClick,
        label = { chipSlot(tone.backing, enabled, label) },
        modifier = modifier.chipMaterial(surface, ink, shape, source, enabled),
        enabled = enabled,
        icon = chipSlotContent(tone.backing, enabled, icon),
        shape = shape,
        colors = colors.copy(
            containerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
        ),
        elevation = elevation,
        border = border,
        interactionSource = source,
    )
}
