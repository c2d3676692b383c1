/*
 * Shows the signed-in user's profile with avatar upload, theme toggle, settings, navigation to the
 * edit and security screens, and logout, all driven by ProfileViewModel state flows. A one-shot
 * message left in this back stack entry's savedStateHandle is taken out and shown in the snackbar,
 * alongside the ViewModel's own messages. The body stays empty until vm.user holds a value.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.nav.EditProfileRoute
import ru.garsario.garsario.app.nav.SecurityRoute
import ru.garsario.garsario.core.util.Names
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.settings.ui.TooltipIconButton
import ru.garsario.garsario.feature.settings.ui.open
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.OutlinedButton
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.TextButton

/**
 * «Мой профиль»: фото (нажатие — загрузить новое), имя, логин и открытые поля; переход к
 * редактированию и безопасности, смена темы, выход. Сообщение экрана редактирования приходит
 * через savedStateHandle записи [entry] под ключом `profile_message`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(nav: NavHostController, entry: NavBackStackEntry, onBack: () -> Unit) {
    // The initializer runs only when no ProfileViewModel is stored for this owner yet.
    val vm = viewModel<ProfileViewModel>(initializer = { ProfileViewModelInitializer() as ProfileViewModel })
    val user by vm.user.collectAsStateWithLifecycle()
    val busy by vm.avatarBusy.collectAsStateWithLifecycle()
    val dark by vm.isDark.collectAsStateWithLifecycle()
    val loggingOut by vm.loggingOut.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(vm) { vm.messages.collect(ProfileSnackbarCollector(snackbar)) }
    // get is a plain read, not an observed state, so the message is picked up when this screen
    // recomposes, such as on returning to it.
    val picked = entry.savedStateHandle.get<String>("profile_message")
    // Keyed on the message text. Because the key is removed before showing, the next read returns
    // null and the same message is not shown twice.
    LaunchedEffect(picked) {
        if (picked != null) {
            entry.savedStateHandle.remove<String>("profile_message")
            ShowPickedMessage(snackbar, picked)()
        }
    }
    // Picker messages are dropped here; only vm.messages reach the snackbar.
    val picker = rememberAvatarPicker(onPicked = vm::uploadAvatar, onMessage = { })
    val openPicker = remember(picker) { OpenAvatarPicker(picker) }

    // The theme button's label names the theme it switches to, so in dark mode it offers the light
    // theme.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Профиль") },
                navigationIcon = { BackButton(onBack) },
                actions = {
                    TooltipIconButton(XionIcons.visibilityOutlined, if (dark) "Светлая тема" else "Тёмная тема", onClick = vm::toggleTheme)
                    TooltipIconButton(XionIcons.settingsOutlined, "Настройки", onClick = vm::selectSettingsTab)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        val u = user ?: return@Scaffold
        // Reached only once user is non-null. Before that the early return leaves the body empty,
        // while the top bar still works.
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Tapping the avatar and the upload button open the same picker, and both are
                // disabled while an upload runs.
                UserAvatar(u.avatarUrl, u.firstName, u.lastName, Modifier.clickable(enabled = !busy, onClick = openPicker), size = 112.dp, userId = u.id)
                if (busy) CircularProgressIndicator()
            }
            Text(u.fullName, style = MaterialTheme.typography.titleLarge)
            // The login gets an @ prefix and, like the phone, is hidden when blank.
            if (u.login.isNotBlank()) Text("@${u.login}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (u.phone.isNotBlank()) Text(u.phone)
            // The birth date line appears only when parseBirthDate returns non-null, and its label
            // follows the year-only flag.
            Names.parseBirthDate(u.birthDate)?.let { Text("Дата рождения: " + Names.birthFieldLabel(it, u.birthYearOnly)) }
            // A null or blank bio shows nothing.
            u.bio?.takeIf { it.isNotBlank() }?.let { Text(it) }
            TextButton(onClick = openPicker, enabled = !busy) { Text("Загрузить фото") }
            Button(onClick = { nav.open(EditProfileRoute) }, modifier = Modifier.fillMaxWidth()) { Text("Редактировать профиль") }
            OutlinedButton(onClick = { nav.open(SecurityRoute) }, modifier = Modifier.fillMaxWidth()) { Text("Безопасность") }
            // Disabled while logging out, so repeated taps are ignored, and the label switches to
            // progress text.
            TextButton(onClick = vm::logout, enabled = !loggingOut) { Text(if (loggingOut) "Выходим…" else "Выйти из аккаунта") }
        }
    }
}
