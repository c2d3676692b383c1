/*
 * Renders the login form and turns a valid submit into one call to onLogin with the trimmed
 * identifier and the password exactly as typed. The identifier, password, password visibility and
 * a submit-attempted flag are local state. Once a submit has been tried, validateLogin rechecks
 * them on every recomposition. state.loading blocks resubmission, and state.failure is handed to
 * FailureSnackbarEffect along with onFailureShown. The layout is a scrollable column at most 480dp
 * wide and at least as tall as the viewport, which spreads the form and the village caption apart
 * vertically. Three previews show the light, dark and loading states.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.XionTheme
import ru.garsario.garsario.ui.brand.BrandHeader
import ru.garsario.garsario.ui.heritage.HeritageBackground
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Экран входа.
 * Собирает identifier (телефон/логин) и пароль и передаёт их в [onLogin].
 * Ошибку входа показывает снекбаром и сообщает об этом через [onFailureShown].
 */
@Composable
fun LoginScreen(
    state: LoginUiState,
    onLogin: (identifier: String, password: String) -> Unit,
    onOpenRegister: () -> Unit,
    heritageUrl: String?,
    /** Открыть вход по QR-коду. */
    onOpenQr: () -> Unit = {},
    modifier: Modifier = Modifier,
    onFailureShown: () -> Unit = {},
    /**
     * «Забыли пароль?». null — ссылка скрыта.
     */
    onOpenRecovery: (() -> Unit)? = null,
) {
    // Used in two places: it clears focus, and so hides the keyboard, on a valid submit, and it is
    // passed to hideKeyboardOnTap on the content box.
    val focusManager = LocalFocusManager.current
    val authColors = rememberAuthColors()
    // Remembered so that the same host survives recompositions. FailureSnackbarEffect posts to
    // this instance and the Scaffold's SnackbarHost displays it, so both must share it.
    val snackbarHost = remember { SnackbarHostState() }

    // rememberSaveable — идентификатор, видимость пароля и флаг показанных ошибок
    // переживают смерть процесса и смену конфигурации; пароль не сохраняется.
    var identifier by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    // Ошибки показываем только после первой попытки отправки — иначе
    // поле «краснеет» до того, как пользователь вообще что-то набрал.
    var submitAttempted by rememberSaveable { mutableStateOf(false) }
    // Recomputed on every recomposition from the current field values. After a failed attempt, an
    // error therefore disappears as soon as the user types a value that passes validateLogin, with
    // no second submit needed.
    val errors = if (submitAttempted) {
        validateLogin(identifier, password)
    } else {
        LoginErrors()
    }

    val identifierFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }

    // A local function that reads the current field values and state each time it runs. It is
    // shared by the submit button and the password field's Done key, so both follow identical
    // rules.
    fun submit() {
        // Both the button and the IME Done action reach this point. The guard stops a second
        // onLogin call while a request is still in flight.
        if (state.loading) return
        // Validates afresh rather than reading errors. On the first attempt errors still holds
        // LoginErrors() from before submitAttempted was set, so it would miss real problems.
        val current = validateLogin(identifier, password)
        submitAttempted = true
        when {
            // The identifier is checked first, so focus goes to the topmost invalid field. For
            // example, if both fields are empty, the identifier field receives focus and the
            // password error is still shown.
            current.identifier != null -> identifierFocus.requestFocus()
            current.password != null -> passwordFocus.requestFocus()
            else -> {
                // Focus is cleared before the callback, so the keyboard is dismissed while the
                // request runs.
                focusManager.clearFocus()
                // Only the identifier is trimmed. Leading and trailing spaces in the password are
                // sent as part of it.
                onLogin(identifier.trim(), password)
            }
        }
    }

    // Receives state.failure on each recomposition. The fallback text and onFailureShown are
    // handed over unchanged, so the caller learns through onFailureShown when the failure has been
    // displayed.
    FailureSnackbarEffect(
        failure = state.failure,
        fallback = "Не удалось войти",
        hostState = snackbarHost,
        onShown = onFailureShown,
    )

    // Uses the project's motion Scaffold, not the material3 one. Its contentWindowInsets are the
    // safeDrawing insets, which arrive here as innerPadding.
    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbarHost) },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { innerPadding ->
        HeritageBackground(heritageUrl, Modifier.fillMaxSize(), 0.11f, false) {
            // Applies innerPadding and then consumes the same insets, so nested content does not
            // pad for the system bars a second time. maxHeight from this box sets the minimum
            // height of the column below.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .consumeWindowInsets(innerPadding)
                    .hideKeyboardOnTap(focusManager),
                contentAlignment = Alignment.TopCenter,
            ) {
                // widthIn(max = 480.dp) comes before fillMaxWidth, so wide screens get a centred
                // 480dp column. heightIn(min = maxHeight) comes after verticalScroll, so it sets
                // the scrolled content's height. Short content is stretched to the viewport for
                // SpaceBetween, and taller content simply scrolls.
                Column(
                    modifier = Modifier
                        .widthIn(max = 480.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .heightIn(min = maxHeight)
                        .padding(horizontal = 24.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This zero-height first child lets SpaceBetween, with three children, put
                    // equal space above and below the form column. The caption then sits at the
                    // bottom edge.
                    androidx.compose.foundation.layout.Spacer(Modifier.height(0.dp))
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 32.dp),
                    ) {
                        BrandHeader(
                            subtitle = "Вход в фамильное сообщество",
                            modifier = Modifier.fillMaxWidth(),
                        )

                        Spacer(Modifier.height(40.dp))

                        // Capitalization and autocorrect are off, so the login is sent as typed.
                        // The Next action moves focus straight to the password field.
                        AuthTextField(
                            value = identifier,
                            onValueChange = { identifier = it },
                            label = "Телефон или логин",
                            leadingIcon = XionIcons.personOutline,
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.None,
                                autoCorrectEnabled = false,
                                keyboardType = KeyboardType.Text,
                                imeAction = ImeAction.Next,
                            ),
                            colors = authColors,
                            modifier = Modifier.focusRequester(identifierFocus),
                            keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
                            error = errors.identifier,
                        )

                        Spacer(Modifier.height(16.dp))

                        // The visibility toggle switches between PasswordVisualTransformation and
                        // no transformation. The Done action submits, just like the button.
                        AuthTextField(
                            value = password,
                            onValueChange = { password = it },
                            label = "Пароль",
                            leadingIcon = XionIcons.lockOutline,
                            visualTransformation = if (passwordVisible) {
                                VisualTransformation.None
                            } else {
                                PasswordVisualTransformation()
                            },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Done,
                            ),
                            colors = authColors,
                            modifier = Modifier.focusRequester(passwordFocus),
                            keyboardActions = KeyboardActions(onDone = { submit() }),
                            error = errors.password,
                            trailingIcon = {
                                PasswordVisibilityToggle(
                                    visible = passwordVisible,
                                    onToggle = { passwordVisible = !passwordVisible },
                                )
                            },
                        )

                        Spacer(Modifier.height(28.dp))

                        // state.loading is passed to the button so that its appearance matches the
                        // request state. The onClick action still goes through submit(), which
                        // repeats the loading guard.
                        SubmitButton(
                            text = "Войти",
                            loading = state.loading,
                            onClick = { submit() },
                        )

                        // The link appears only when the caller supplies onOpenRecovery. It is
                        // disabled while state.loading is true, and it clears the password before
                        // handing control to the callback.
                        if (onOpenRecovery != null) {
                            // «Забыли пароль?»
                            TextButton(
                                onClick = {
                                    // Не тащим черновик пароля за экран восстановления.
                                    password = ""
                                    onOpenRecovery()
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp),
                                enabled = !state.loading,
                                colors = authTextButtonColors(authColors),
                            ) {
                                Text(
                                    text = "Забыли пароль?",
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        }
                        // Вход по QR-коду.
                        Spacer(Modifier.height(12.dp))
                        // Unlike the recovery link, this button and the registration button below
                        // have no enabled parameter, so they stay clickable while a login request
                        // is loading.
                        TextButton(
                            onClick = onOpenQr,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            colors = authTextButtonColors(authColors),
                        ) {
                            Text(
                                text = "Войти по QR",
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                        // Переход к регистрации.
                        Spacer(Modifier.height(4.dp))
                        TextButton(
                            onClick = onOpenRegister,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            colors = authTextButtonColors(authColors),
                        ) {
                            Text(
                                text = "Ещё не с нами? Оставить заявку",
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }

                // Подпись «Гутиатикау» — одна строка внизу формы.
                VillageCaption(
                    color = authColors.muted,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
                }
            }
        }
    }
}

/**
 * Подпись «Гутиатикау» с иконкой места под формой, курсивом.
 */
@Composable
private fun VillageCaption(color: Color, modifier: Modifier = Modifier) {
    // The icon's contentDescription is null, so accessibility services announce only the caption
    // text.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = XionIcons.placeOutlined,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = color,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = "Гутиатикау",
            color = color,
            fontSize = 13.sp,
            fontStyle = FontStyle.Italic,
            letterSpacing = 0.3.sp,
        )
    }
}

/**
 * Each preview uses a fixed 360×780dp size and passes only the required callbacks. The optional
 * QR, recovery and failure-shown callbacks keep their defaults, so the recovery link is hidden.
 */
@Preview(name = "Вход — светлая", widthDp = 360, heightDp = 780)
@Composable
private fun LoginScreenLightPreview() {
    XionTheme(palette = AppPalette.lightDefault) {
        LoginScreen(
            state = LoginUiState(loading = false),
            onLogin = { _, _ -> },
            onOpenRegister = {},
            heritageUrl = "preview",
        )
    }
}

@Preview(name = "Вход — тёмная", widthDp = 360, heightDp = 780)
@Composable
private fun LoginScreenDarkPreview() {
    XionTheme(palette = AppPalette.darkDefault) {
        LoginScreen(
            state = LoginUiState(loading = false),
            onLogin = { _, _ -> },
            onOpenRegister = {},
            heritageUrl = "preview",
        )
    }
}

/**
 * With loading = true, this preview shows how the form looks while a request is in progress.
 */
@Preview(name = "Вход — идёт запрос", widthDp = 360, heightDp = 780)
@Composable
private fun LoginScreenLoadingPreview() {
    XionTheme(palette = AppPalette.lightDefault) {
        LoginScreen(
            state = LoginUiState(loading = true),
            onLogin = { _, _ -> },
            onOpenRegister = {},
            heritageUrl = "preview",
        )
    }
}
