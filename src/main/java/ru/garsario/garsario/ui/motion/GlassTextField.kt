/*
 * Wraps the Material 3 text field in two overloads, one for a plain String and one for a
 * TextFieldValue. Both add the app glass to the caller's modifier from container, textColor and
 * shape, then choose the outlined or filled field by the outlined flag and pass every other
 * argument through unchanged. Every parameter is required, so callers supply all defaults
 * themselves.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.OutlinedTextField as M3OutlinedTextField
import androidx.compose.material3.TextField as M3TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import ru.garsario.garsario.ui.appGlass

/**
 * The M3 field (outlined or filled) drawn over the app glass material. The callers have already
 * resolved every colour against the glass backing and cleared the M3 containers, so [container]
 * and [textColor] only set the glass itself.
 */
@Composable
fun GlassTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
    outlined: Boolean,
    container: Color,
    textColor: Color,
    enabled: Boolean,
    readOnly: Boolean,
    textStyle: TextStyle,
    label: (@Composable () -> Unit)?,
    placeholder: (@Composable () -> Unit)?,
    leadingIcon: (@Composable () -> Unit)?,
    trailingIcon: (@Composable () -> Unit)?,
    prefix: (@Composable () -> Unit)?,
    suffix: (@Composable () -> Unit)?,
    supportingText: (@Composable () -> Unit)?,
    isError: Boolean,
    visualTransformation: VisualTransformation,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
    singleLine: Boolean,
    maxLines: Int,
    minLines: Int,
    interactionSource: MutableInteractionSource,
    shape: Shape,
    colors: TextFieldColors,
) {
    // The same shape goes both to appGlass and to the field, so the glass and the field's outline
    // or indicator follow one outline.
    val glassed = modifier.appGlass(container, textColor, shape)
    // Arguments are passed by position, so their order must match the Material 3 parameter order
    // exactly; swapping two neighbours of the same type, such as enabled and readOnly, would still
    // compile but bind them to the wrong parameters.
    if (outlined) {
        M3OutlinedTextField(
            value, onValueChange, glassed, enabled, readOnly, textStyle, label, placeholder, leadingIcon, trailingIcon,
            prefix, suffix, supportingText, isError, visualTransformation, keyboardOptions, keyboardActions,
            singleLine, maxLines, minLines, interactionSource, shape, colors,
        )
    } else {
        // The filled variant takes the same arguments in the same order, so flipping outlined
        // changes only the field style.
        M3TextField(
            value, onValueChange, glassed, enabled, readOnly, textStyle, label, placeholder, leadingIcon, trailingIcon,
            prefix, suffix, supportingText, isError, visualTransformation, keyboardOptions, keyboardActions,
            singleLine, maxLines, minLines, interactionSource, shape, colors,
        )
    }
}

/** Same as the String overload, for a [TextFieldValue]. */
@Composable
fun GlassTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier,
    outlined: Boolean,
    container: Color,
    textColor: Color,
    enabled: Boolean,
    readOnly: Boolean,
    textStyle: TextStyle,
    label: (@Composable () -> Unit)?,
    placeholder: (@Composable () -> Unit)?,
    leadingIcon: (@Composable () -> Unit)?,
    trailingIcon: (@Composable () -> Unit)?,
    prefix: (@Composable () -> Unit)?,
    suffix: (@Composable () -> Unit)?,
    supportingText: (@Composable () -> Unit)?,
    isError: Boolean,
    visualTransformation: VisualTransformation,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
    singleLine: Boolean,
    maxLines: Int,
    minLines: Int,
    interactionSource: MutableInteractionSource,
    shape: Shape,
    colors: TextFieldColors,
) {
    // TextFieldValue carries the selection and composition along with the text, so onValueChange
    // here also reports cursor and selection changes.
    val glassed = modifier.appGlass(container, textColor, shape)
    if (outlined) {
        // As in the String overload, arguments go positionally and must stay in Material 3
        // parameter order.
        M3OutlinedTextField(
            value, onValueChange, glassed, enabled, readOnly, textStyle, label, placeholder, leadingIcon, trailingIcon,
            prefix, suffix, supportingText, isError, visualTransformation, keyboardOptions, keyboardActions,
            singleLine, maxLines, minLines, interactionSource, shape, colors,
        )
    } else {
        M3TextField(
            value, onValueChange, glassed, enabled, readOnly, textStyle, label, placeholder, leadingIcon, trailingIcon,
            prefix, suffix, supportingText, isError, visualTransformation, keyboardOptions, keyboardActions,
            singleLine, maxLines, minLines, interactionSource, shape, colors,
        )
    }
}
