/*
 * Wraps Material 3 TextField and OutlinedTextField so their text, icons and indicators stay
 * readable on the app's glass. Each wrapper reads focus from the interaction source, picks the
 * container and text colour for the current state, and derives a tone with appGlassColors. It then
 * rewrites the caller's TextFieldColors through fieldColors so every colour passes fieldInk
 * against tone.backing. Slots are wrapped by fieldSlot, which tints their drawn content with the
 * colour stateInk picks, and the final text ink also rebuilds the selection colours. All four
 * entry points repeat this sequence and hand off to GlassTextField, differing only in value type,
 * defaults and the outlined flag.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.theme.contrastRatio
import ru.garsario.garsario.ui.appGlassColors
import ru.garsario.garsario.ui.glassForeground
import ru.garsario.garsario.ui.usableGlassBackdrop

/**
 * Resolves every colour against the tone backing computed here before handing off to
 * GlassTextField with outlined = false.
 */
@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    prefix: @Composable (() -> Unit)? = null,
    suffix: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    interactionSource: MutableInteractionSource? = null,
    shape: Shape = TextFieldDefaults.shape,
    colors: TextFieldColors = TextFieldDefaults.colors(),
) {
    // A source is created only when the caller supplies none. The same source is passed down, so
    // the focus read here matches the field's real focus.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    // focused is backed by State, so a focus change recomposes the field and reruns the container,
    // text, tone and slot colour choices below.
    val focused by source.collectIsFocusedAsState()
    // Uses the same precedence as stateInk. Compositing over the opaque surface turns a
    // translucent container colour into an opaque one before the tone is derived.
    val container =
        when {
            // Disabled is checked first, so a disabled field that also has isError set still uses
            // the disabled container.
            !enabled -> colors.disabledContainerColor
            // Error is checked ahead of focus, so an invalid field keeps its error container while
            // it is being edited.
            isError -> colors.errorContainerColor
            // Only a field that is enabled and not in error reaches the focused container.
            focused -> colors.focusedContainerColor
            else -> colors.unfocusedContainerColor
        }.compositeOver(MaterialTheme.colorScheme.surface)
    // This uses the same four-way precedence as the container, so the tone always pairs a
    // container and a text colour from the same state.
    val textColor =
        when {
            // A disabled field uses its disabled text colour even when it is also in error.
            !enabled -> colors.disabledTextColor
            // An error text colour is used ahead of the focused one, matching the error container
            // above.
            isError -> colors.errorTextColor
            // This is reached only when the field is enabled, has no error and holds focus.
            focused -> colors.focusedTextColor
            else -> colors.unfocusedTextColor
        }
    // The third argument is true only when usableGlassBackdrop returns non-null.
    val tone = appGlassColors(container, textColor, usableGlassBackdrop() != null)
    // fieldColors receives the caller's original colors, not the state-resolved ones, and converts
    // all four states at once against this backing. Only the backing itself depends on the current
    // state, so a focus change that alters the container recolours every entry.
    val fieldColors = fieldColors(colors, tone.backing)
    // An explicit textStyle colour wins over the state text colour. Either way, fieldInk then
    // corrects it.
    val desiredInk =
        if (textStyle.color.isSpecified) {
            // A specified style colour is kept as the desired ink in every state, so, for example,
            // a disabled field with a style colour does not use the disabled text colour for its
            // text.
            textStyle.color
        } else {
            // With an unspecified style colour, the state-chosen textColor becomes the desired
            // ink.
            textColor
        }
    // This ink is used twice: as the text style colour and as the source of the final selection
    // colours. The text colours inside fieldColors are converted separately from colors, so they
    // can differ from it when textStyle carries its own colour.
    val ink = fieldInk(desiredInk, tone.backing)
    // sizeIn comes before the caller's modifier, so later size modifiers are held to at least 48dp
    // by 48dp. The selection colours are rebuilt from ink, because ink can come from textStyle
    // rather than the state text colour.
    GlassTextField(
        value = value,
        onValueChange = onValueChange,
        modifier =
            Modifier
                .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                .then(modifier),
        outlined = false,
        container = container,
        textColor = textColor,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle.copy(color = ink),
        label =
            fieldSlot(
                label,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedLabelColor,
                    fieldColors.focusedLabelColor,
                    fieldColors.disabledLabelColor,
                    fieldColors.errorLabelColor,
                ),
            ),
        placeholder =
            fieldSlot(
                placeholder,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedPlaceholderColor,
                    fieldColors.focusedPlaceholderColor,
                    fieldColors.disabledPlaceholderColor,
                    fieldColors.errorPlaceholderColor,
                ),
            ),
        leadingIcon =
            fieldSlot(
                leadingIcon,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedLeadingIconColor,
                    fieldColors.focusedLeadingIconColor,
                    fieldColors.disabledLeadingIconColor,
                    fieldColors.errorLeadingIconColor,
                ),
            ),
        trailingIcon =
            fieldSlot(
                trailingIcon,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedTrailingIconColor,
                    fieldColors.focusedTrailingIconColor,
                    fieldColors.disabledTrailingIconColor,
                    fieldColors.errorTrailingIconColor,
                ),
            ),
        prefix =
            fieldSlot(
                prefix,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedPrefixColor,
                    fieldColors.focusedPrefixColor,
                    fieldColors.disabledPrefixColor,
                    fieldColors.errorPrefixColor,
                ),
            ),
        suffix =
            fieldSlot(
                suffix,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedSuffixColor,
                    fieldColors.focusedSuffixColor,
                    fieldColors.disabledSuffixColor,
                    fieldColors.errorSuffixColor,
                ),
            ),
        supportingText =
            fieldSlot(
                supportingText,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedSupportingTextColor,
                    fieldColors.focusedSupportingTextColor,
                    fieldColors.disabledSupportingTextColor,
                    fieldColors.errorSupportingTextColor,
                ),
            ),
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        interactionSource = source,
        shape = shape,
        colors = fieldColors.copy(textSelectionColors = fieldSelection(ink)),
    )
}

/**
 * Same as the String overload but carries a TextFieldValue, so selection and composition travel
 * with the text.
 */
@Composable
fun TextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    prefix: @Composable (() -> Unit)? = null,
    suffix: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    interactionSource: MutableInteractionSource? = null,
    shape: Shape = TextFieldDefaults.shape,
    colors: TextFieldColors = TextFieldDefaults.colors(),
) {
    // TextFieldValue overload: every step below mirrors the String TextField. A change to colour
    // resolution there must be copied here and into both OutlinedTextField overloads.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    // Focus comes from the shared source, whether the caller supplied it or it was remembered
    // above.
    val focused by source.collectIsFocusedAsState()
    // The container uses the same disabled, error, focused, unfocused precedence as stateInk,
    // composited onto the theme surface.
    val container =
        when {
            !enabled -> colors.disabledContainerColor
            isError -> colors.errorContainerColor
            focused -> colors.focusedContainerColor
            else -> colors.unfocusedContainerColor
        }.compositeOver(MaterialTheme.colorScheme.surface)
    // The text colour uses the same precedence, so the tone pairs matching state colours.
    val textColor =
        when {
            !enabled -> colors.disabledTextColor
            isError -> colors.errorTextColor
            focused -> colors.focusedTextColor
            else -> colors.unfocusedTextColor
        }
    // The tone depends on the backdrop as well as the two colours, so the same field can resolve
    // differently over a wallpaper.
    val tone = appGlassColors(container, textColor, usableGlassBackdrop() != null)
    // All state colours are converted against this one backing.
    val fieldColors = fieldColors(colors, tone.backing)
    // A specified style colour still wins over the state text colour, exactly as in the String
    // overload.
    val desiredInk =
        if (textStyle.color.isSpecified) {
            textStyle.color
        } else {
            textColor
        }
    // The corrected ink drives both the text style and the selection colours below.
    val ink = fieldInk(desiredInk, tone.backing)
    // Same hand-off as the String TextField, with outlined = false; only the value and callback
    // types differ.
    GlassTextField(
        value = value,
        onValueChange = onValueChange,
        modifier =
            Modifier
                .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                .then(modifier),
        outlined = false,
        container = container,
        textColor = textColor,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle.copy(color = ink),
        label =
            fieldSlot(
                label,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedLabelColor,
                    fieldColors.focusedLabelColor,
                    fieldColors.disabledLabelColor,
                    fieldColors.errorLabelColor,
                ),
            ),
        placeholder =
            fieldSlot(
                placeholder,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedPlaceholderColor,
                    fieldColors.focusedPlaceholderColor,
                    fieldColors.disabledPlaceholderColor,
                    fieldColors.errorPlaceholderColor,
                ),
            ),
        leadingIcon =
            fieldSlot(
                leadingIcon,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedLeadingIconColor,
                    fieldColors.focusedLeadingIconColor,
                    fieldColors.disabledLeadingIconColor,
                    fieldColors.errorLeadingIconColor,
                ),
            ),
        trailingIcon =
            fieldSlot(
                trailingIcon,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedTrailingIconColor,
                    fieldColors.focusedTrailingIconColor,
                    fieldColors.disabledTrailingIconColor,
                    fieldColors.errorTrailingIconColor,
                ),
            ),
        prefix =
            fieldSlot(
                prefix,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedPrefixColor,
                    fieldColors.focusedPrefixColor,
                    fieldColors.disabledPrefixColor,
                    fieldColors.errorPrefixColor,
                ),
            ),
        suffix =
            fieldSlot(
                suffix,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedSuffixColor,
                    fieldColors.focusedSuffixColor,
                    fieldColors.disabledSuffixColor,
                    fieldColors.errorSuffixColor,
                ),
            ),
        supportingText =
            fieldSlot(
                supportingText,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedSupportingTextColor,
                    fieldColors.focusedSupportingTextColor,
                    fieldColors.disabledSupportingTextColor,
                    fieldColors.errorSupportingTextColor,
                ),
            ),
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        interactionSource = source,
        shape = shape,
        colors = fieldColors.copy(textSelectionColors = fieldSelection(ink)),
    )
}

/**
 * Same as the String TextField but uses the Outlined defaults and passes outlined = true.
 */
@Composable
fun OutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    prefix: @Composable (() -> Unit)? = null,
    suffix: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    interactionSource: MutableInteractionSource? = null,
    shape: Shape = OutlinedTextFieldDefaults.shape,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors(),
) {
    // Outlined String overload. Defaults come from OutlinedTextFieldDefaults, but the container is
    // resolved and composited exactly as in TextField.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    // Focus comes from the shared source, as in the other overloads.
    val focused by source.collectIsFocusedAsState()
    // Same precedence as stateInk: disabled, error, focused, then unfocused.
    val container =
        when {
            !enabled -> colors.disabledContainerColor
            isError -> colors.errorContainerColor
            focused -> colors.focusedContainerColor
            else -> colors.unfocusedContainerColor
        }.compositeOver(MaterialTheme.colorScheme.surface)
    // Uses the same precedence as the container.
    val textColor =
        when {
            !enabled -> colors.disabledTextColor
            isError -> colors.errorTextColor
            focused -> colors.focusedTextColor
            else -> colors.unfocusedTextColor
        }
    // The tone depends on whether usableGlassBackdrop() returns non-null, so it can differ over a
    // wallpaper.
    val tone = appGlassColors(container, textColor, usableGlassBackdrop() != null)
    // Outlined indicator colours also pass through indicatorColor here, so a transparent indicator
    // stays hidden.
    val fieldColors = fieldColors(colors, tone.backing)
    val desiredInk =
        if (textStyle.color.isSpecified) {
            textStyle.color
        } else {
            textColor
        }
    // A specified textStyle colour wins, and fieldInk then makes it readable on the backing.
    val ink = fieldInk(desiredInk, tone.backing)
    // outlined = true is the only argument that differs from the String TextField call.
    GlassTextField(
        value = value,
        onValueChange = onValueChange,
        modifier =
            Modifier
                .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                .then(modifier),
        outlined = true,
        container = container,
        textColor = textColor,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle.copy(color = ink),
        label =
            fieldSlot(
                label,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedLabelColor,
                    fieldColors.focusedLabelColor,
                    fieldColors.disabledLabelColor,
                    fieldColors.errorLabelColor,
                ),
            ),
        placeholder =
            fieldSlot(
                placeholder,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedPlaceholderColor,
                    fieldColors.focusedPlaceholderColor,
                    fieldColors.disabledPlaceholderColor,
                    fieldColors.errorPlaceholderColor,
                ),
            ),
        leadingIcon =
            fieldSlot(
                leadingIcon,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedLeadingIconColor,
                    fieldColors.focusedLeadingIconColor,
                    fieldColors.disabledLeadingIconColor,
                    fieldColors.errorLeadingIconColor,
                ),
            ),
        trailingIcon =
            fieldSlot(
                trailingIcon,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedTrailingIconColor,
                    fieldColors.focusedTrailingIconColor,
                    fieldColors.disabledTrailingIconColor,
                    fieldColors.errorTrailingIconColor,
                ),
            ),
        prefix =
            fieldSlot(
                prefix,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedPrefixColor,
                    fieldColors.focusedPrefixColor,
                    fieldColors.disabledPrefixColor,
                    fieldColors.errorPrefixColor,
                ),
            ),
        suffix =
            fieldSlot(
                suffix,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedSuffixColor,
                    fieldColors.focusedSuffixColor,
                    fieldColors.disabledSuffixColor,
                    fieldColors.errorSuffixColor,
                ),
            ),
        supportingText =
            fieldSlot(
                supportingText,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedSupportingTextColor,
                    fieldColors.focusedSupportingTextColor,
                    fieldColors.disabledSupportingTextColor,
                    fieldColors.errorSupportingTextColor,
                ),
            ),
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        interactionSource = source,
        shape = shape,
        colors = fieldColors.copy(textSelectionColors = fieldSelection(ink)),
    )
}

/**
 * Same as the TextFieldValue TextField but uses the Outlined defaults and passes outlined = true.
 */
@Composable
fun OutlinedTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    prefix: @Composable (() -> Unit)? = null,
    suffix: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    interactionSource: MutableInteractionSource? = null,
    shape: Shape = OutlinedTextFieldDefaults.shape,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors(),
) {
    // Outlined TextFieldValue overload. It follows the same sequence as the other three, with
    // Outlined defaults and outlined = true.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    // Focus comes from the shared source, as in the other overloads.
    val focused by source.collectIsFocusedAsState()
    // The container is chosen with the shared precedence and flattened onto the theme surface.
    val container =
        when {
            !enabled -> colors.disabledContainerColor
            isError -> colors.errorContainerColor
            focused -> colors.focusedContainerColor
            else -> colors.unfocusedContainerColor
        }.compositeOver(MaterialTheme.colorScheme.surface)
    // Same precedence as the container, so the tone pairs matching state colours.
    val textColor =
        when {
            !enabled -> colors.disabledTextColor
            isError -> colors.errorTextColor
            focused -> colors.focusedTextColor
            else -> colors.unfocusedTextColor
        }
    // The tone depends on the backdrop as well as the two colours.
    val tone = appGlassColors(container, textColor, usableGlassBackdrop() != null)
    // Every state colour is rewritten against this single backing.
    val fieldColors = fieldColors(colors, tone.backing)
    // A specified style colour overrides the state text colour.
    val desiredInk =
        if (textStyle.color.isSpecified) {
            textStyle.color
        } else {
            textColor
        }
    // The final ink also builds the selection colours passed below.
    val ink = fieldInk(desiredInk, tone.backing)
    // This hand-off matches the outlined String overload apart from the value and callback types.
    GlassTextField(
        value = value,
        onValueChange = onValueChange,
        modifier =
            Modifier
                .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                .then(modifier),
        outlined = true,
        container = container,
        textColor = textColor,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle.copy(color = ink),
        label =
            fieldSlot(
                label,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedLabelColor,
                    fieldColors.focusedLabelColor,
                    fieldColors.disabledLabelColor,
                    fieldColors.errorLabelColor,
                ),
            ),
        placeholder =
            fieldSlot(
                placeholder,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedPlaceholderColor,
                    fieldColors.focusedPlaceholderColor,
                    fieldColors.disabledPlaceholderColor,
                    fieldColors.errorPlaceholderColor,
                ),
            ),
        leadingIcon =
            fieldSlot(
                leadingIcon,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedLeadingIconColor,
                    fieldColors.focusedLeadingIconColor,
                    fieldColors.disabledLeadingIconColor,
                    fieldColors.errorLeadingIconColor,
                ),
            ),
        trailingIcon =
            fieldSlot(
                trailingIcon,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedTrailingIconColor,
                    fieldColors.focusedTrailingIconColor,
                    fieldColors.disabledTrailingIconColor,
                    fieldColors.errorTrailingIconColor,
                ),
            ),
        prefix =
            fieldSlot(
                prefix,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedPrefixColor,
                    fieldColors.focusedPrefixColor,
                    fieldColors.disabledPrefixColor,
                    fieldColors.errorPrefixColor,
                ),
            ),
        suffix =
            fieldSlot(
                suffix,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedSuffixColor,
                    fieldColors.focusedSuffixColor,
                    fieldColors.disabledSuffixColor,
                    fieldColors.errorSuffixColor,
                ),
            ),
        supportingText =
            fieldSlot(
                supportingText,
                stateInk(
                    enabled,
                    isError,
                    focused,
                    fieldColors.unfocusedSupportingTextColor,
                    fieldColors.focusedSupportingTextColor,
                    fieldColors.disabledSupportingTextColor,
                    fieldColors.errorSupportingTextColor,
                ),
            ),
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        interactionSource = source,
        shape = shape,
        colors = fieldColors.copy(textSelectionColors = fieldSelection(ink)),
    )
}

// Picks an opaque ink that stays readable over the backing whether it sits on a dark or a light backdrop.
fun fieldInk(preferred: Color, backing: Color): Color {
    // Alpha is dropped so the preferred hue is tested and drawn at full strength. A
    // half-transparent preferred colour keeps its hue but loses its translucency.
    val opaque = preferred.copy(alpha = 1f)
    // Only the glassForeground fallback uses this opaque copy; passes composites the original,
    // possibly translucent, backing.
    val background = backing.copy(alpha = 1f)

    // An ink passes only if it reaches 4.5:1 contrast against the backing composited over pure
    // black and over pure white. These are the two extremes of whatever can show through a
    // translucent backing. The check uses the translucent backing, not the opaque copy. For
    // example, white at alpha 0.5 comes out as grey (0.5, 0.5, 0.5) over black and as white over
    // white, so the ink has to clear 4.5 against both.
    fun passes(ink: Color): Boolean =
        listOf(
            Color.Black,
            Color.White,
        ).all { base ->
            contrastRatio(ink, backing.compositeOver(base)) >= 4.5
        }
    // The preferred hue is kept whenever it already passes, so black or white replace it only when
    // it fails.
    return when {
        // Example: over an opaque white backing, compositing over black and over white both give
        // white, so the check reduces to one contrast test. A dark grey preferred colour is kept
        // if it reaches 4.5 against white.
        passes(opaque) -> {
            // On this branch the result always has alpha 1, whatever the alpha of preferred was.
            opaque
        }
        else -> {
            // Black is tried before White, so Black wins when both pass. If neither clears both
            // extremes, the choice goes to glassForeground with the opaque backing.
            listOf(Color.Black, Color.White).firstOrNull(::passes)
                ?: glassForeground(opaque, background)
        }
    }
}

/**
 * The handle takes the ink itself. The selection background becomes black when the ink reaches
 * 4.5:1 against black; otherwise it is white, and white is not checked.
 */
fun fieldSelection(ink: Color): TextSelectionColors {
    // The handle uses the readable text ink, so handle and text share one colour.
    val handle = ink
    // A light ink that reaches 4.5 against black gets a black selection background; a dark ink
    // that falls short of 4.5 against black gets white.
    val on = if (contrastRatio(handle, Color.Black) >= 4.5) Color.Black else Color.White
    return TextSelectionColors(handleColor = handle, backgroundColor = on)
}

/**
 * Returns a slot lambda that sets LocalContentColor to ink, turns off LocalControlGlass so an
 * IconButton inside draws no plate, and tints everything the slot draws to ink. Every slot of the
 * four text fields goes through here with the colour stateInk picked for the current state. For
 * example, a two-colour icon in a focused field comes out entirely in the focused icon colour.
 */
@Composable
fun fieldSlot(
    slot: (@Composable () -> Unit)?,
    ink: Color,
): (@Composable () -> Unit)? {
    // A null slot stays null, so the text field treats it as absent instead of laying out an empty
    // wrapper.
    if (slot == null) return null
    // The lambda captures ink, so each recomposition of the field produces a lambda with the
    // current state colour.
    return {
        // LocalContentColor is set for content that reads it. LocalControlGlass is switched off
        // for everything inside the slot.
        CompositionLocalProvider(
            LocalContentColor provides ink,
            LocalControlGlass provides false,
        ) {
            // Repaints the whole slot content in the ink colour through a tinted layer.
            val mask =
                remember(ink) {
                    // Keyed on ink, so the draw modifier is rebuilt when the state colour changes
                    // and reused otherwise.
                    Modifier.drawWithContent {
                        // The layer spans only this Box's bounds, so slot content drawn outside
                        // them is clipped.
                        drawIntoCanvas { canvas ->
                            canvas.saveLayer(
                                Rect(0f, 0f, size.width, size.height),
                                Paint().apply {
                                    // The layer is composited through this filter on restore.
                                    // SrcIn keeps each pixel's alpha and replaces its colour with
                                    // ink, so icons or text with their own colours come out in one
                                    // colour with their edges intact.
                                    colorFilter =
                                        ColorFilter.tint(
                                            ink,
                                            BlendMode.SrcIn,
                                        )
                                },
                            )
                            // Content must be drawn between saveLayer and restore, because restore
                            // is what applies the tint.
                            drawContent()
                            // Each saveLayer needs exactly one matching restore, or later drawing
                            // in the same canvas stays inside the layer.
                            canvas.restore()
                        }
                    }
                }
            // With no size modifier, the Box takes the size of its content, so the tint layer's
            // bounds match the slot content. TopStart keeps that content at the Box origin.
            Box(modifier = mask, contentAlignment = Alignment.TopStart) { slot() }
        }
    }
}

/**
 * Rewrites an indicator colour to pass the fieldInk check against plate, except for a fully
 * transparent one. For example, alpha 0 comes back unchanged and the indicator stays hidden.
 */
private fun indicatorColor(
    plate: Color,
    value: Color,
): Color {
    // A fully transparent indicator is returned untouched. fieldColor would hand back a full-alpha
    // colour, which would make a hidden indicator visible.
    if (value.alpha == 0f) return value
    // Only alpha exactly 0 is passed through. An indicator at alpha 0.5 goes through fieldColor
    // and comes back opaque on fieldInk's first branch.
    return fieldColor(plate, value)
}

/**
 * Every text, icon, label, placeholder, affix and cursor colour in fieldColors passes through
 * here, so the readability rule lives in fieldInk alone.
 */
private fun fieldColor(
    plate: Color,
    value: Color,
): Color {
    // The arguments are swapped relative to fieldInk: plate is the backing and value is the
    // preferred colour.
    return fieldInk(value, plate)
}

/**
 * Rewrites every text, icon, label, placeholder, affix, cursor and indicator colour to pass
 * fieldInk against backing. Disabled colours go through it too, so they can lose their usual
 * translucency.
 */
fun fieldColors(
    colors: TextFieldColors,
    backing: Color,
): TextFieldColors {
    // The cursor goes through the same contrast test as the text. Over a pale opaque backing, a
    // light cursor that falls below 4.5 is replaced by black.
    val cursor = fieldColor(backing, colors.cursorColor)
    // The error cursor is tested on its own. An error hue that fails against the backing is
    // replaced by black or white, or by the glassForeground result.
    val error = fieldColor(backing, colors.errorCursorColor)
    // This selection follows focusedTextColor. The TextField callers replace it with one built
    // from the final ink.
    val selection = fieldSelection(fieldColor(backing, colors.focusedTextColor))
    // Container colours are cleared because callers resolve the container themselves and pass it
    // to GlassTextField separately.
    return colors.copy(
        focusedTextColor = fieldColor(backing, colors.focusedTextColor),
        unfocusedTextColor = fieldColor(backing, colors.unfocusedTextColor),
        disabledTextColor = fieldColor(backing, colors.disabledTextColor),
        errorTextColor = fieldColor(backing, colors.errorTextColor),
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        disabledContainerColor = Color.Transparent,
        errorContainerColor = Color.Transparent,
        cursorColor = cursor,
        errorCursorColor = error,
        textSelectionColors = selection,
        focusedIndicatorColor = indicatorColor(backing, colors.focusedIndicatorColor),
        unfocusedIndicatorColor = indicatorColor(backing, colors.unfocusedIndicatorColor),
        disabledIndicatorColor = indicatorColor(backing, colors.disabledIndicatorColor),
        errorIndicatorColor = indicatorColor(backing, colors.errorIndicatorColor),
        focusedLeadingIconColor = fieldColor(backing, colors.focusedLeadingIconColor),
        unfocusedLeadingIconColor = fieldColor(backing, colors.unfocusedLeadingIconColor),
        disabledLeadingIconColor = fieldColor(backing, colors.disabledLeadingIconColor),
        errorLeadingIconColor = fieldColor(backing, colors.errorLeadingIconColor),
        focusedTrailingIconColor = fieldColor(backing, colors.focusedTrailingIconColor),
        unfocusedTrailingIconColor = fieldColor(backing, colors.unfocusedTrailingIconColor),
        disabledTrailingIconColor = fieldColor(backing, colors.disabledTrailingIconColor),
        errorTrailingIconColor = fieldColor(backing, colors.errorTrailingIconColor),
        focusedLabelColor = fieldColor(backing, colors.focusedLabelColor),
        unfocusedLabelColor = fieldColor(backing, colors.unfocusedLabelColor),
        disabledLabelColor = fieldColor(backing, colors.disabledLabelColor),
        errorLabelColor = fieldColor(backing, colors.errorLabelColor),
        focusedPlaceholderColor = fieldColor(backing, colors.focusedPlaceholderColor),
        unfocusedPlaceholderColor = fieldColor(backing, colors.unfocusedPlaceholderColor),
        disabledPlaceholderColor = fieldColor(backing, colors.disabledPlaceholderColor),
        errorPlaceholderColor = fieldColor(backing, colors.errorPlaceholderColor),
        focusedSupportingTextColor = fieldColor(backing, colors.focusedSupportingTextColor),
        unfocusedSupportingTextColor = fieldColor(backing, colors.unfocusedSupportingTextColor),
        disabledSupportingTextColor = fieldColor(backing, colors.disabledSupportingTextColor),
        errorSupportingTextColor = fieldColor(backing, colors.errorSupportingTextColor),
        focusedPrefixColor = fieldColor(backing, colors.focusedPrefixColor),
        unfocusedPrefixColor = fieldColor(backing, colors.unfocusedPrefixColor),
        disabledPrefixColor = fieldColor(backing, colors.disabledPrefixColor),
        errorPrefixColor = fieldColor(backing, colors.errorPrefixColor),
        focusedSuffixColor = fieldColor(backing, colors.focusedSuffixColor),
        unfocusedSuffixColor = fieldColor(backing, colors.unfocusedSuffixColor),
        disabledSuffixColor = fieldColor(backing, colors.disabledSuffixColor),
        errorSuffixColor = fieldColor(backing, colors.errorSuffixColor),
    )
}

/**
 * Precedence is disabled, then error, then focused, then normal. This is the same order the
 * callers use for container and text colour. The parameters arrive as normal, focus, disabled,
 * error, which does not match that precedence, so keep the argument order when calling.
 */
private fun stateInk(
    enabled: Boolean,
    isError: Boolean,
    focused: Boolean,
    normal: Color,
    focus: Color,
    disabled: Color,
    error: Color,
): Color =
    when {
        // Disabled is checked first, so a disabled field never shows its error or focus colour.
        // Example: enabled false with isError true returns the sixth argument, disabled.
        !enabled -> {
            disabled
        }
        // Error is checked before focus, so a focused invalid field keeps its error colour.
        isError -> {
            error
        }
        // This branch is reached only when the field is enabled, has no error and is focused. It
        // returns the fifth argument.
        focused -> {
            focus
        }
        else -> {
            // The fourth argument is returned for an enabled, error-free, unfocused field.
            normal
        }
    }
