/*
 * Wraps the Material3 switch, checkbox and slider. Each wrapper picks a requested ink from the
 * caller's colours for the current state, resolves it against the theme surface with
 * selectionTone, and rewrites the colour set for that result. The wrapped control also gets
 * selectionMaterial, which enforces a 48dp minimum size and draws a 12dp rounded glass shape
 * behind it. Both private helpers read MaterialTheme.colorScheme.surface, so the tone and the
 * material are built on the same base. Switch and Checkbox collapse all states to one ink, while
 * Slider adjusts each caller colour separately.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.AppGlassColors
import ru.garsario.garsario.ui.appGlass
import ru.garsario.garsario.ui.appGlassColors
import ru.garsario.garsario.ui.usableGlassBackdrop

/**
 * Glass mode is on only while usableGlassBackdrop returns a backdrop.
 */
@Composable
private fun selectionTone(ink: Color): AppGlassColors = appGlassColors(
    surface = MaterialTheme.colorScheme.surface,
    foreground = ink,
    sampled = usableGlassBackdrop() != null,
)

// Keeps a 48dp minimum touch target and draws the glass material behind the control.
@Composable
private fun Modifier.selectionMaterial(ink: Color): Modifier =
    Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp).then(this).appGlass(
        surface = MaterialTheme.colorScheme.surface,
        foreground = ink,
        shape = RoundedCornerShape(12.dp),
    )

/**
 * Keeps the Material3 Switch signature, so a null onCheckedChange and a null interactionSource are
 * forwarded as given. For example, a disabled, checked switch takes disabledCheckedThumbColor as
 * its requested ink.
 */
@Composable
fun Switch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    thumbContent: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    colors: SwitchColors = SwitchDefaults.colors(),
    interactionSource: MutableInteractionSource? = null,
) {
    // Only the caller's thumb color for the current enabled and checked state is used as the
    // requested ink. Every state slot below is overwritten with the adjusted ink, so the other
    // three caller colors have no effect.
    val preferred = if (!enabled && checked) colors.disabledCheckedThumbColor
    else if (!enabled) colors.disabledUncheckedThumbColor
    else if (checked) colors.checkedThumbColor
    else colors.uncheckedThumbColor
    // The sampled flag inside selectionTone is the backdrop check, so the resolved foreground can
    // differ with and without a usable backdrop.
    val tone = selectionTone(preferred)
    // This one ink colours the thumb and the border in all four enabled and checked combinations.
    val ink = tone.foreground
    // Icons and thumb content take a color derived from the ink, not the caller's icon colors.
    val inside = fieldSelection(ink).backgroundColor
    // Tracks are transparent so the glass material drawn by selectionMaterial shows through,
    // and the border carries the ink instead. The material receives the raw preferred color, while
    // the control itself uses tone.foreground.
    androidx.compose.material3.Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier.selectionMaterial(preferred),
        thumbContent = fieldSlot(thumbContent, inside),
        enabled = enabled,
        colors = colors.copy(
            checkedThumbColor = ink,
            checkedTrackColor = Color.Transparent,
            checkedBorderColor = ink,
            checkedIconColor = inside,
            uncheckedThumbColor = ink,
            uncheckedTrackColor = Color.Transparent,
            uncheckedBorderColor = ink,
            uncheckedIconColor = inside,
            disabledCheckedThumbColor = ink,
            disabledCheckedTrackColor = Color.Transparent,
            disabledCheckedBorderColor = ink,
            disabledCheckedIconColor = inside,
            disabledUncheckedThumbColor = ink,
            disabledUncheckedTrackColor = Color.Transparent,
            disabledUncheckedBorderColor = ink,
            disabledUncheckedIconColor = inside,
        ),
        interactionSource = interactionSource,
    )
}

/**
 * Follows the Switch pattern, but the requested ink for an unchecked state comes from a border
 * slot. For example, an enabled, unchecked box requests uncheckedBorderColor.
 */
@Composable
fun Checkbox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: CheckboxColors = CheckboxDefaults.colors(),
    interactionSource: MutableInteractionSource? = null,
) {
    // An unchecked box is drawn transparent, so its border color is the one that stands for the
    // control's ink.
    val requestedInk = if (!enabled && checked) colors.disabledCheckedBoxColor
    else if (!enabled) colors.disabledUncheckedBorderColor
    else if (checked) colors.checkedBoxColor
    else colors.uncheckedBorderColor
    // Only the foreground of the resolved tone is used here. The backing is not read by this
    // wrapper.
    val ink = selectionTone(requestedInk).foreground
    // Derived from the ink, so the checkmark is drawn in a colour picked for the filled box it
    // sits on.
    val mark = fieldSelection(ink).backgroundColor
    // Checked boxes fill with ink and unchecked ones stay transparent. Every border slot is set to
    // ink so the outline looks the same in every state. The indeterminate slots are set as well,
    // which keeps the copied colour set uniform even though this wrapper only takes a Boolean.
    androidx.compose.material3.Checkbox(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier.selectionMaterial(requestedInk),
        enabled = enabled,
        colors = colors.copy(
            checkedCheckmarkColor = mark,
            uncheckedCheckmarkColor = mark,
            checkedBoxColor = ink,
            uncheckedBoxColor = Color.Transparent,
            disabledCheckedBoxColor = ink,
            disabledUncheckedBoxColor = Color.Transparent,
            disabledIndeterminateBoxColor = ink,
            checkedBorderColor = ink,
            uncheckedBorderColor = ink,
            disabledBorderColor = ink,
            disabledUncheckedBorderColor = ink,
            disabledIndeterminateBorderColor = ink,
        ),
        interactionSource = interactionSource,
    )
}

/**
 * Unlike the other two wrappers, the slider keeps the caller's separate thumb and track colours
 * and adjusts each against one backing. It also supplies its own thumb, which needs the
 * interaction-source handling below.
 */
@Composable
fun Slider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
    colors: SliderColors = SliderDefaults.colors(),
    interactionSource: MutableInteractionSource? = null,
) {
    // The thumb colour for the current enabled state is the requested ink. It also feeds
    // selectionMaterial in its raw form.
    val preferred = if (enabled) colors.thumbColor else colors.disabledThumbColor
    // Only tone.backing is read from this tone. It is the surface that every slider colour is
    // checked against.
    val tone = selectionTone(preferred)
    // The slider and its custom thumb must share one interaction source, so that press and drag
    // state reach the thumb. When the caller passes null, a remembered instance keeps that source
    // stable across recompositions.
    val fallbackSource = interactionSource ?: remember { MutableInteractionSource() }
    // Each caller color is adjusted against the backing resolved for the thumb tone. Tick colors
    // are then derived from the adjusted track color they sit on.
    fun ink(color: Color): Color = fieldInk(color, tone.backing)
    // Built once and shared by the slider and its thumb, so both draw from the same adjusted set.
    // Each tick colour is derived from the adjusted track it marks; for example, activeTickColor
    // comes from fieldSelection of the adjusted activeTrackColor.
    val updatedColors = colors.copy(
        thumbColor = ink(colors.thumbColor),
        activeTrackColor = ink(colors.activeTrackColor),
        inactiveTrackColor = ink(colors.inactiveTrackColor),
        activeTickColor = fieldSelection(ink(colors.activeTrackColor)).backgroundColor,
        inactiveTickColor = fieldSelection(ink(colors.inactiveTrackColor)).backgroundColor,
        disabledThumbColor = ink(colors.disabledThumbColor),
        disabledActiveTrackColor = ink(colors.disabledActiveTrackColor),
        disabledInactiveTrackColor = ink(colors.disabledInactiveTrackColor),
        disabledActiveTickColor = fieldSelection(ink(colors.disabledActiveTrackColor)).backgroundColor,
        disabledInactiveTickColor = fieldSelection(ink(colors.disabledInactiveTrackColor)).backgroundColor,
    )
    // The thumb is given a 48dp minimum height, in addition to the 48dp minimum size that
    // selectionMaterial sets on the whole slider.
    androidx.compose.material3.Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.selectionMaterial(preferred),
        enabled = enabled,
        valueRange = valueRange,
        steps = steps,
        onValueChangeFinished = onValueChangeFinished,
        colors = updatedColors,
        interactionSource = fallbackSource,
        thumb = {
            SliderDefaults.Thumb(
                interactionSource = fallbackSource,
                modifier = Modifier.heightIn(min = 48.dp),
                colors = updatedColors,
                enabled = enabled,
            )
        },
    )
}
