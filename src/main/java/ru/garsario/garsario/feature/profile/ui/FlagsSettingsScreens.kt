/*
 * Renders settings screens whose rows are boolean switches over a string-keyed flag map held by a
 * view model. Both public screens pass their title, optional intro, key-to-label map and view
 * model to the shared private FlagsScreen. FlagsScreen collects vm.flags as lifecycle-aware state
 * and redraws every row from it. A tap sends the new value to vm.set under that row's key, and the
 * screen keeps no local copy, so a row changes only after vm.flags emits the updated map. A screen
 * can pass a header slot that receives the current flags and is drawn above the intro and the
 * generic rows.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.feature.profile.data.ProfileSettings
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.settings.ui.mutedTextOn
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.Switch

// Экраны двух секций-переключателей (уведомления и приватность). Одинаковая форма: список
// переключателей, привязанных к vm.flags; изменение каждого ключа уходит в vm.set.
@Composable
fun NotificationsSettingsScreen(onBack: () -> Unit, vm: NotificationsSettingsViewModel = xionViewModel()) {
    // The header holds the message sound chooser with its preview.
    FlagsScreen(title = "Уведомления", intro = null, items = ProfileSettings.notificationItems, vm = vm, onBack = onBack) { MessageSoundSettingsRow() }
}

/**
 * The privacy screen's header adds a custom last-seen toggle and a row that opens the blocked list
 * through onBlocked, which does nothing by default.
 */
@Composable
fun PrivacySettingsScreen(
    onBack: () -> Unit,
    onBlocked: () -> Unit = {},
    vm: PrivacySettingsViewModel = xionViewModel(),
) {
    // The header lambda runs before the intro and the generic privacyItems rows, so these two
    // custom rows and the divider sit at the top of the screen.
    FlagsScreen(
        title = "Приватность",
        intro = "Отметьте, что смогут видеть другие участники в вашей карточке (при долгом нажатии на ваш ник в чате). Имя, фамилия, второе имя и аватар видны всегда.",
        items = ProfileSettings.privacyItems, vm = vm, onBack = onBack,
    ) { flags ->
        // Инвертируем для тогла: UI показывает видимость, флаг [hideLastSeen] — скрытие.
        // Дефолт (нет ключа) = видно.
        val shown = flags["hideLastSeen"] != true
        // Toggling stores the negation of the new visibility: switching to shown (it = true)
        // writes hideLastSeen = false, and switching to hidden writes true.
        ListItem(
            headlineContent = { Text("Статус в сети", style = MaterialTheme.typography.bodyLarge) },
            modifier = Modifier.toggleable(value = shown, role = Role.Switch, onValueChange = { vm.set("hideLastSeen", !it) }),
            supportingContent = {
                Text(if (shown) "Собеседники видят «в сети» и когда вы заходили" else "Скрыто: собеседники видят «был(а) недавно»")
            },
            trailingContent = { Switch(checked = shown, onCheckedChange = null) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
        // This navigation row reads no flag and only calls onBlocked.
        ListItem(
            headlineContent = { Text("Заблокированные") },
            modifier = Modifier.clickable(role = Role.Button, onClick = onBlocked),
            supportingContent = { Text("Собеседники, которым нельзя писать") },
            leadingContent = {
                Icon(
                    imageVector = Icons.Outlined.Block,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error,
                )
            },
            trailingContent = {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    contentDescription = null,
                )
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
        // Separates the custom header rows from the intro and the generic switch rows below.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
    }
}

// Общий экран для секций-переключателей: список пар (ключ → подпись) рисуется как
// ListItem + Switch. Состояние и set — из FlagsSectionViewModel.
@Composable
private fun FlagsScreen(
    title: String,
    intro: String?,
    items: Map<String, String>,
    vm: FlagsSectionViewModel,
    onBack: () -> Unit,
    header: @Composable (flags: Map<String, Boolean>) -> Unit = {},
) {
    // Each map emitted by vm.flags recomposes the screen, and collection pauses while the
    // lifecycle is below STARTED.
    val flags by vm.flags.collectAsStateWithLifecycle()

    // Сообщения от vm показываются в snackbar.
    val snackbarHost = remember { SnackbarHostState() }
    // Keyed on vm, so the collector restarts only when a different view model is passed in.
    LaunchedEffect(vm) {
        // showSnackbar suspends until the current message is dismissed or times out, so messages
        // appear one at a time in emission order.
        vm.messages.collect { snackbarHost.showSnackbar(it) }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text(title) }, navigationIcon = { BackButton(onBack) })
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(8.dp),
        ) {
            // The header gets the same flags snapshot as the rows below, so custom and generic
            // rows never show different states in one frame.
            header(flags)
            // The notifications screen passes null, so it shows no intro paragraph.
            if (intro != null) {
                Text(
                    intro,
                    modifier = Modifier.padding(12.dp),
                    color = mutedTextOn(MaterialTheme.colorScheme.background),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Rows are drawn in the iteration order of items.
            for ((key, label) in items) {
                // A key missing from flags shows as off, so an empty map draws every switch
                // unchecked until the view model emits values.
                val on = flags[key] ?: false
                // The whole row is the toggle target. The Switch gets onCheckedChange = null, so
                // it only displays on and does not handle clicks itself, which would otherwise
                // call vm.set a second time.
                ListItem(
                    headlineContent = { Text(label, style = MaterialTheme.typography.bodyLarge) },
                    modifier = Modifier.toggleable(
                        value = on,
                        role = Role.Switch,
                        onValueChange = { vm.set(key, it) },
                    ),
                    trailingContent = { Switch(checked = on, onCheckedChange = null) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
    }
}
