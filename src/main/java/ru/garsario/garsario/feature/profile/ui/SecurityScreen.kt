/*
 * Builds the security settings screen as a Compose UI: a scrolling column of cards for login,
 * password, recovery email, the active session list and account deletion. Card taps only set a
 * saveable dialog selector, and a single `when` after the Scaffold renders the matching dialog.
 * The login, password and revoke callbacks clear that selector before calling the view model.
 * Login text and session state come from view model flows, and view model messages are shown
 * through a snackbar host. Account deletion is not handled here and goes up through the
 * onDeleteAccount callback.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.core.theme.readableOn
import ru.garsario.garsario.feature.auth.ui.RecoveryEmailBindingDialog
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.settings.ui.SettingsCard
import ru.garsario.garsario.feature.settings.ui.TooltipIconButton
import ru.garsario.garsario.feature.settings.ui.mutedTextOn
import ru.garsario.garsario.feature.settings.ui.settingsCardColor
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Экран «Безопасность»: логин, пароль, почта для восстановления, активные сессии и удаление аккаунта.
 */
@Composable
fun SecurityScreen(onBack: () -> Unit, vm: SecurityViewModel = xionViewModel(), onDeleteAccount: () -> Unit = {}) {
    // Both flows are collected with lifecycle awareness, so collection stops while the screen is
    // below the started state, and each new value recomposes the parts that read it.
    val login by vm.login.collectAsStateWithLifecycle()
    val sessions by vm.sessions.collectAsStateWithLifecycle()
    // Kept with plain remember, so a snackbar that is queued or showing is lost when the activity
    // is recreated.
    val snackbar = remember { SnackbarHostState() }

    // Null means no dialog is open. rememberSaveable restores the chosen dialog with the screen's
    // saved state, so an open dialog reappears after rotation.
    var dialog by rememberSaveable { mutableStateOf<SecurityDialog?>(null) }

    // Keyed on vm, so one collector runs per view model instance and is cancelled when the screen
    // leaves composition. showSnackbar suspends until the current message is dismissed, so
    // messages queue up and appear one after another.
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(it) } }

    val scheme = MaterialTheme.colorScheme
    // Muted text is derived from the card surface rather than the screen background, because every
    // supporting text that uses it sits inside a SettingsCard.
    val surface = settingsCardColor()
    val mutedColor = mutedTextOn(surface)

    Scaffold(
        topBar = { TopAppBar(title = { Text("Безопасность") }, navigationIcon = { BackButton(onBack) }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // The tap only selects the dialog. The dialog itself is composed by the `when` block
            // at the end of this function.
            SettingsCard(onClick = { dialog = SecurityDialog.Login }) {
                ListItem(
                    headlineContent = { Text("Логин") },
                    supportingContent = { Text("@$login", color = mutedColor) },
                    leadingContent = { Icon(XionIcons.alternateEmail, null, tint = scheme.primary) },
                    trailingContent = { Icon(XionIcons.chevronRight, null) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
            SettingsCard(onClick = { dialog = SecurityDialog.Password }) {
                ListItem(
                    headlineContent = { Text("Пароль") },
                    supportingContent = { Text("Сменить пароль", color = mutedColor) },
                    leadingContent = { Icon(XionIcons.lockOutline, null, tint = scheme.primary) },
                    trailingContent = { Icon(XionIcons.chevronRight, null) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
            // Почта для восстановления доступа.
            SettingsCard(onClick = { dialog = SecurityDialog.RecoveryEmail }) {
                // This card has no supporting content, so the screen never shows the current
                // recovery address.
                ListItem(
                    headlineContent = { Text("E-mail для восстановления") },
                    leadingContent = { Icon(XionIcons.alternateEmail, null, tint = scheme.primary) },
                    trailingContent = { Icon(XionIcons.chevronRight, null) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }

            Spacer(Modifier.height(20.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the title all width left over after the button, so a long title
                // shrinks and the button stays pinned to the end.
                Text("Активные сессии", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                // Opens a confirmation dialog instead of revoking at once. The text colour comes
                // from errorTextOnBackground because this row sits on the screen background, not
                // on a card.
                TextButton(
                    onClick = { dialog = SecurityDialog.RevokeAll },
                    colors = ButtonDefaults.textButtonColors(contentColor = errorTextOnBackground()),
                ) { Text("Завершить все остальные") }
            }

            // Copying the delegated state into `s` allows the smart casts to Failed and Loaded
            // below, which a `by` property would not permit.
            when (val s = sessions) {
                SecurityViewModel.Sessions.Loading ->
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                is SecurityViewModel.Sessions.Failed ->
                    Text(s.message, modifier = Modifier.padding(vertical = 8.dp))
                is SecurityViewModel.Sessions.Loaded ->
                    for (row in s.rows) {
                        SettingsCard {
                            // Session cards have no onClick, so they are display-only. An empty
                            // subtitle becomes a null supportingContent, so the item is laid out
                            // without a second line instead of with an empty Text.
                            ListItem(
                                headlineContent = { Text(row.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                supportingContent = row.subtitle.takeIf { it.isNotEmpty() }?.let { text ->
                                    { Text(text, color = mutedColor) }
                                },
                                leadingContent = { Icon(XionIcons.deviceOutline, null) },
                                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                            )
                        }
                    }
            }

            Spacer(Modifier.height(28.dp))
            // The tap goes straight to onDeleteAccount. With the default empty lambda the card
            // does nothing.
            SettingsCard(onClick = onDeleteAccount) {
                ListItem(
                    headlineContent = { Text("Удалить аккаунт", color = errorTextOnBackground()) },
                    supportingContent = { Text("Профиль, фото, статусы и записи — навсегда", color = mutedColor) },
                    leadingContent = { Icon(XionIcons.alternateEmail, null, tint = errorTextOnBackground()) },
                    trailingContent = { Icon(XionIcons.chevronRight, null, tint = errorTextOnBackground()) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
    }

    // The dialogs are composed outside the Scaffold. AlertDialog opens in its own window, so this
    // placement does not affect the screen layout.
    when (dialog) {
        null -> Unit
        // The login value at the moment the dialog opens becomes the field's starting text.
        SecurityDialog.Login -> ChangeLoginDialog(
            initial = login,
            onDismiss = { dialog = null },
            onSave = { name ->
                dialog = null
                vm.changeLogin(name)
            },
        )
        // Closing the dialog before changePassword removes it from composition, which discards
        // both typed passwords.
        SecurityDialog.Password -> ChangePasswordDialog(
            onDismiss = { dialog = null },
            onChange = { current, new ->
                dialog = null
                vm.changePassword(current, new)
            },
        )
        // Only dismissal is wired here. Saving the address is handled inside
        // RecoveryEmailBindingDialog, and the screen gets no result back.
        SecurityDialog.RecoveryEmail -> RecoveryEmailBindingDialog(
            onDismiss = { dialog = null },
        )
        // Only the confirm button triggers revokeAll. Dismissing by tapping outside or pressing
        // Cancel just clears the selector.
        SecurityDialog.RevokeAll -> RevokeAllDialog(
            onDismiss = { dialog = null },
            onConfirm = {
                dialog = null
                vm.revokeAll()
            },
        )
    }
}

@Composable
private fun ChangeLoginDialog(initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The initial value is read only on first composition. If login changes while the dialog is
    // open, the field keeps what the user typed.
    var value by rememberSaveable { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onSave(value) }) { Text("Сохранить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Логин") },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Логин") },
                leadingIcon = { Icon(XionIcons.alternateEmail, null) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done),
            )
        },
    )
}

@Composable
private fun ChangePasswordDialog(onDismiss: () -> Unit, onChange: (String, String) -> Unit) {
    // Both fields start empty each time the dialog opens, because closing it removes this
    // composable and its saved state. Their state survives rotation while the dialog stays open.
    var current by rememberSaveable { mutableStateOf("") }
    var new by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onChange(current, new) }) { Text("Сменить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Пароль") },
        text = {
            Column {
                PasswordField(value = current, onChange = { current = it }, label = "Текущий пароль")
                Spacer(Modifier.height(12.dp))
                PasswordField(value = new, onChange = { new = it }, label = "Новый пароль (мин. 6)")
            }
        },
    )
}

/** Поле пароля с кнопкой показа/скрытия в конце поля. */
@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, label: String) {
    // Each field has its own visibility flag, so revealing the new password leaves the current one
    // masked. Both start hidden.
    var visible by rememberSaveable { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            TooltipIconButton(
                icon = if (visible) XionIcons.visibilityOff else XionIcons.visibility,
                label = if (visible) "Скрыть пароль" else "Показать пароль",
                onClick = { visible = !visible },
            )
        },
    )
}

@Composable
private fun RevokeAllDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The confirm button uses the raw error colour because it sits on the dialog surface, unlike
    // the screen-level buttons that use errorTextOnBackground.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { Text("Завершить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Завершить все остальные?") },
        text = { Text("Все входы на других устройствах будут сброшены") },
    )
}

/** Цвет ошибки, читаемый на фоне экрана. */
@Composable
private fun errorTextOnBackground(): Color {
    val scheme = MaterialTheme.colorScheme
    // Keyed on both colours, so readableOn runs again only when the error or background colour
    // changes, for example when the theme switches. Otherwise the cached colour is reused on each
    // recomposition.
    return remember(scheme.error, scheme.background) { readableOn(scheme.background, scheme.error) }
}
