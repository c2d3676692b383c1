/*
 * Provides the shared building blocks of the auth screens: readable colours, styled text fields, a
 * password toggle, a submit button with a loading state, a one-shot failure snackbar and a
 * modifier that dismisses the keyboard on tap. rememberAuthColors derives an AuthColors from the
 * Material scheme through readableTextColor. That AuthColors then feeds authFieldColors in both
 * AuthTextField overloads and authTextButtonColors. FailureSnackbarEffect keeps the last shown
 * failure id in saveable state, so a given id is announced once.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import kotlin.math.min

import ru.garsario.garsario.core.theme.contrastRatio
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.OutlinedTextField

/**
 * The result is cached and recomputed only when primary, error, onSurface, background or surface
 * changes, so the contrast search runs only on those changes and not on every recomposition.
 */
@Composable
fun rememberAuthColors(): AuthColors {
    val scheme = MaterialTheme.colorScheme
    val primary = scheme.primary
    val error = scheme.error
    return remember(primary, error, scheme.onSurface, scheme.background, scheme.surface) {
        // Both colours are checked because the fields use surface as their container colour while
        // surrounding text sits on background; a colour must pass against each.
        val backgrounds = listOf(scheme.background, scheme.surface)
        // Muted starts as onSurface at 60% alpha flattened over background into an opaque grey,
        // then is adjusted like the others.
        AuthColors(
            accent = readableTextColor(scheme.primary, backgrounds),
            error = readableTextColor(scheme.error, backgrounds),
            muted = readableTextColor(scheme.onSurface.copy(alpha = 0.6f).compositeOver(scheme.background), backgrounds),
        )
    }
}

/**
 * Подбирает цвет текста с контрастом не ниже [minRatio] ко всем фонам
 * (по умолчанию 4.5 — порог WCAG для обычного текста), сдвигая [preferred] к чёрному или белому.
 */
fun readableTextColor(preferred: Color, backgrounds: List<Color>, minRatio: Double = 4.5): Color {
    // Translucent backgrounds are flattened over white so the contrast is measured against a
    // concrete opaque colour.
    val opaque = backgrounds.map { if (it.alpha < 1f) it.compositeOver(Color.White) else it }
    // With an empty background list this first() call throws when preferred is translucent; an
    // opaque preferred colour is returned unchanged, because all() on an empty list is true.
    val base = if (preferred.alpha < 1f) preferred.compositeOver(opaque.first()) else preferred
    fun ok(c: Color) = opaque.all { contrastRatio(c, it) >= minRatio }
    if (ok(base)) return base

    // The direction comes from the first background only: a light one pulls the colour toward
    // black, a dark one toward white.
    val anchor = if (opaque.first().luminance() > 0.5f) Color.Black else Color.White
    var t = 0f
    var current = base
    // The colour is blended in 0.05 steps toward the anchor, at most 20 steps; for example,
    // passing at t = 0.15 means it moved 15% of the way to black or white.
    while (t < 1f && !ok(current)) {
        t = min(1f, t + 0.05f)
        current = lerp(base, anchor, t)
    }
    // If even the pure anchor fails against some background, as with one light and one dark
    // background, the anchor is returned without meeting minRatio.
    return current
}

/** Единый стиль полей авторизации для light/dark темы. */
@Composable
private fun authFieldColors(colors: AuthColors): TextFieldColors {
    // The containers stay on surface in every state, which matches the surface check in
    // rememberAuthColors; unset slots keep the library defaults.
    val s = MaterialTheme.colorScheme
    return OutlinedTextFieldDefaults.colors(
        focusedContainerColor = s.surface,
        unfocusedContainerColor = s.surface,
        disabledContainerColor = s.surface,
        errorContainerColor = s.surface,
        cursorColor = colors.accent,
        errorCursorColor = colors.error,
        focusedBorderColor = colors.accent,
        errorBorderColor = colors.error,
        errorLeadingIconColor = colors.error,
        errorTrailingIconColor = colors.error,
        focusedLabelColor = colors.accent,
        unfocusedLabelColor = colors.muted,
        errorLabelColor = colors.error,
        focusedPlaceholderColor = colors.muted,
        unfocusedPlaceholderColor = colors.muted,
        focusedSupportingTextColor = colors.muted,
        unfocusedSupportingTextColor = colors.muted,
        errorSupportingTextColor = colors.error,
    )
}

/** Строка под полем: ошибка, иначе подсказка; без обеих — null. */
@Composable
private fun supportingLine(error: String?, hint: String?): (@Composable () -> Unit)? {
    // An error takes priority over the hint; with neither, null is returned so the field reserves
    // no supporting slot.
    val line = error ?: hint ?: return null
    return { Text(line, style = MaterialTheme.typography.bodyMedium) }
}

/**
 * Any non-null error puts the field in its error state and replaces the hint with that text. The
 * leading icon has no content description because the label already names the field.
 */
@Composable
fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    leadingIcon: ImageVector,
    keyboardOptions: KeyboardOptions,
    colors: AuthColors,
    modifier: Modifier = Modifier,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    placeholder: String? = null,
    hint: String? = null,
    error: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = { Icon(imageVector = leadingIcon, contentDescription = null) },
        trailingIcon = trailingIcon,
        isError = error != null,
        supportingText = supportingLine(error, hint),
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        colors = authFieldColors(colors),
    )
}

/**
 * This overload takes a TextFieldValue, so callers can control selection and composition. Unlike
 * the String overload, it has no trailingIcon parameter.
 */
@Composable
fun AuthTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    label: String,
    leadingIcon: ImageVector,
    keyboardOptions: KeyboardOptions,
    colors: AuthColors,
    modifier: Modifier = Modifier,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    placeholder: String? = null,
    hint: String? = null,
    error: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = { Icon(imageVector = leadingIcon, contentDescription = null) },
        isError = error != null,
        supportingText = supportingLine(error, hint),
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        colors = authFieldColors(colors),
    )
}

/** Кнопка «показать/скрыть пароль». */
@Composable
fun PasswordVisibilityToggle(visible: Boolean, onToggle: () -> Unit) {
    IconButton(onClick = onToggle) {
        // The description names the action a tap will perform, which is the opposite of the
        // current state.
        Icon(
            imageVector = if (visible) XionIcons.visibility else XionIcons.visibilityOff,
            contentDescription = if (visible) "Скрыть пароль" else "Показать пароль",
        )
    }
}

@Composable
fun SubmitButton(
    text: String,
    loading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Loading disables the button, so repeated taps during a request do not call onClick again.
    val isEnabled = enabled && !loading
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            // Во время загрузки текст заменён индикатором — сохраняем его для доступности.
            .semantics { if (loading) contentDescription = text },
        enabled = isEnabled,
    ) {
        if (loading) {
            // The indicator takes LocalContentColor, so it matches the content colour the button
            // supplies in its current, disabled state.
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = LocalContentColor.current,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Text buttons use the contrast-checked accent, so they stay readable on the auth backgrounds.
 */
@Composable
fun authTextButtonColors(colors: AuthColors): ButtonColors =
    ButtonDefaults.textButtonColors(contentColor = colors.accent)

/**
 * Показывает ошибку снекбаром один раз на каждый [AuthFailure.id] (без сообщения — [fallback])
 * и затем вызывает [onShown]. Последний показанный id переживает пересоздание.
 */
@Composable
fun FailureSnackbarEffect(
    failure: AuthFailure?,
    fallback: String,
    hostState: SnackbarHostState,
    onShown: () -> Unit,
) {
    // The state is saveable, so after recreation the same failure id is not shown a second time.
    val shownId = rememberSaveable { mutableStateOf<Long?>(null) }
    // The running effect always calls the latest onShown without restarting when the caller passes
    // a new lambda.
    val currentOnShown = rememberUpdatedState(onShown)
    val failureId = failure?.id
    // The effect is keyed only by the id, so a new failure object with the same id does not
    // relaunch it. A change of id, including to null, cancels a snackbar still on screen.
    LaunchedEffect(failureId) {
        val f = failure ?: return@LaunchedEffect
        // The id is stored before showing, so a cancelled or recreated effect does not repeat the
        // same snackbar.
        if (f.id != shownId.value) {
            shownId.value = f.id
            // showSnackbar suspends until the snackbar is dismissed, so onShown runs only after it
            // closes; cancellation skips onShown.
            hostState.showSnackbar(f.message ?: fallback)
            currentOnShown.value()
        }
    }
}

/** Убирает фокус и закрывает клавиатуру при тапе по области модификатора. */
fun Modifier.hideKeyboardOnTap(focusManager: FocusManager): Modifier =
    pointerInput(focusManager) {
        // Any tap inside the modified area clears focus, which hides the keyboard. The key
        // restarts the gesture detector if a different FocusManager is passed.
        detectTapGestures(onTap = { focusManager.clearFocus() })
    }
