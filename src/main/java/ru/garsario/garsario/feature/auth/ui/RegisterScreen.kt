/*
 * Collects a registration request in a scrolling form and hands it to the caller once it
 * validates. All entries live in one RegisterFields value that is replaced by copy on each edit,
 * with the phone kept beside it as a TextFieldValue for the mask. Errors appear only after the
 * first submit attempt and are recomputed from fields on each composition. The birth date comes
 * from one of two dialogs chosen by the dialog state, and submission also requires the terms
 * checkbox.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import ru.garsario.garsario.feature.safety.ui.TermsConsentRow
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FilterChip
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.OutlinedButton
import ru.garsario.garsario.ui.motion.Scaffold

/**
 * Заявка на регистрацию: анкета [RegisterFields], проверка [validate] с маской [RuPhoneMask],
 * согласие с условиями, затем [onSubmit] с формой [toForm]. [onCheck] узнаёт о каждой отметке
 * согласия; null — не нужен.
 */
@Composable
fun RegisterScreen(
    state: RegisterUiState,
    onSubmit: (RegisterForm) -> Unit,
    onNavigateLogin: () -> Unit,
    onCheck: ((Boolean) -> Unit)?,
    onFailureShown: () -> Unit = {},
) {
    val colors = rememberAuthColors()
    val focusManager = LocalFocusManager.current
    val snackbarHost = remember { SnackbarHostState() }
    // Each edit replaces the whole value by copy, so any change recomposes everything that reads
    // fields.
    var fields by remember { mutableStateOf(RegisterFields()) }
    // Held separately so the cursor and selection survive the mask's rewrites; fields.phone
    // receives only its text.
    var phone by remember { mutableStateOf(TextFieldValue("")) }
    var accepted by remember { mutableStateOf(false) }
    // Until the first submit no errors show; after that, validation runs on every recomposition,
    // so messages clear as the user types.
    var submitAttempted by remember { mutableStateOf(false) }
    // The password starts hidden; the trailing toggle flips it.
    var passwordVisible by remember { mutableStateOf(false) }
    var dialog by remember { mutableStateOf(BirthDialog.None) }
    // Fixed for the screen's lifetime, so the date limits do not move if the screen stays open
    // past midnight.
    val today = remember { LocalDate.now() }
    // validate is given RuPhoneMask::isComplete to judge the phone, so a partly typed number
    // counts as invalid.
    val errors = if (submitAttempted) fields.validate(RuPhoneMask::isComplete) else RegisterErrors()

    FailureSnackbarEffect(state.failure, "Не удалось отправить заявку", snackbarHost, onFailureShown)

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsRegisterScreenKt.registerTitle,
                navigationIcon = {
                    IconButton(onClick = onNavigateLogin, content = ComposableSingletonsRegisterScreenKt.backIcon)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
    ) { innerPadding ->
        Column(
            Modifier.fillMaxSize().padding(innerPadding).hideKeyboardOnTap(focusManager)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                Modifier.widthIn(max = 480.dp).fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The mask receives the previous and the new value and returns the corrected one,
                // whose text is then copied into fields.
                AuthTextField(
                    value = phone,
                    onValueChange = {
                        phone = RuPhoneMask.onValueChange(phone, it)
                        fields = fields.copy(phone = phone.text)
                    },
                    label = "Телефон",
                    leadingIcon = XionIcons.PhoneOutlined,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                    colors = colors,
                    placeholder = "+7 (___) ___-__-__",
                    error = errors.phone,
                    visualTransformation = RuPhoneMask.visualTransformation,
                )
                NameField(fields.lastName, { fields = fields.copy(lastName = it) }, "Фамилия", colors, errors.lastName)
                NameField(fields.firstName, { fields = fields.copy(firstName = it) }, "Имя", colors, errors.firstName)
                // secondName gets no error slot, so it is never flagged.
                NameField(fields.secondName, { fields = fields.copy(secondName = it) }, "Отчество", colors, null)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per Gender entry; selecting one replaces the value, so at most one
                    // is selected.
                    Gender.entries.forEach { g ->
                        val selected = fields.gender == g
                        FilterChip(
                            selected = selected,
                            onClick = { fields = fields.copy(gender = g) },
                            label = { Text(g.label) },
                            leadingIcon = if (selected) ComposableSingletonsRegisterScreenKt.selectedCheckIcon else null,
                        )
                    }
                }
                // Hiding this field when the gender changes does not clear maidenName in fields.
                if (fields.gender == Gender.Female) {
                    NameField(fields.maidenName, { fields = fields.copy(maidenName = it) }, "Девичья фамилия", colors, null)
                }
                Text(
                    "Дата рождения: ${birthLabel(fields.birth, fields.birthYearOnly)}",
                    color = colors.muted,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { dialog = BirthDialog.Date },
                        content = ComposableSingletonsRegisterScreenKt.dateButtonContent,
                    )
                    OutlinedButton(
                        onClick = { dialog = BirthDialog.Year },
                        content = ComposableSingletonsRegisterScreenKt.yearButtonContent,
                    )
                }
                // Login is optional and has no error slot; autocorrect is off, so the typed value
                // is kept as is.
                AuthTextField(
                    value = fields.login,
                    onValueChange = { fields = fields.copy(login = it) },
                    label = "Логин",
                    leadingIcon = XionIcons.personOutline,
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Next),
                    colors = colors,
                    hint = "Необязательно",
                )
                AuthTextField(
                    value = fields.password,
                    onValueChange = { fields = fields.copy(password = it) },
                    label = "Пароль",
                    leadingIcon = XionIcons.lockOutline,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    colors = colors,
                    error = errors.password,
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = { PasswordVisibilityToggle(passwordVisible) { passwordVisible = !passwordVisible } },
                )
                // The caller hears every toggle, unchecking included, and a null onCheck means
                // nobody listens; the row shows its error only after a submit attempt.
                TermsConsentRow(
                    checked = accepted,
                    onCheckedChange = { accepted = it; onCheck?.invoke(it) },
                    linkColor = colors.accent,
                    mutedColor = colors.muted,
                    showError = submitAttempted,
                )
                Spacer(Modifier.height(8.dp))
                // Validation runs again here on the current fields instead of reusing errors,
                // which were computed before submitAttempted turned true.
                SubmitButton(text = "Отправить заявку", loading = state.loading, onClick = {
                    submitAttempted = true
                    if (fields.validate(RuPhoneMask::isComplete).isValid && accepted) {
                        focusManager.clearFocus()
                        // Submitted only when both the fields and the consent pass; acceptTerms is
                        // fixed to true because accepted was just checked, and toE164 converts the
                        // phone.
                        onSubmit(fields.toForm(RuPhoneMask::toE164, acceptTerms = true))
                    }
                })
            }
        }
    }

    // Dialogs are composed outside the Scaffold, and every branch resets dialog to None on pick or
    // dismiss.
    when (dialog) {
        BirthDialog.None -> Unit
        // A full date clears the year-only flag.
        BirthDialog.Date -> BirthDateDialog(
            initial = initialBirthPickerDate(fields.birth, today),
            today = today,
            colors = colors,
            onPicked = { fields = fields.copy(birth = it, birthYearOnly = false); dialog = BirthDialog.None },
            onDismiss = { dialog = BirthDialog.None },
        )
        // A year pick stores the yearOnlyBirth date and marks it as year-only, and birthLabel
        // receives both.
        BirthDialog.Year -> BirthYearDialog(
            initialYear = initialBirthPickerYear(fields.birth, today),
            today = today,
            colors = colors,
            onPicked = { fields = fields.copy(birth = yearOnlyBirth(it), birthYearOnly = true); dialog = BirthDialog.None },
            onDismiss = { dialog = BirthDialog.None },
        )
    }
}

/**
 * Shared field for name-like values, always with the person icon and Next as the keyboard action.
 */
@Composable
private fun NameField(value: String, onValueChange: (String) -> Unit, label: String, colors: AuthColors, error: String?) {
    AuthTextField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        leadingIcon = XionIcons.personOutline,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        colors = colors,
        error = error,
    )
}
