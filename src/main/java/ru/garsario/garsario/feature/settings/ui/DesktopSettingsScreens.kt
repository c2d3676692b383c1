/*
 * Builds two Compose settings screens for the desktop build. The first binds switch rows, a
 * Do-Not-Disturb timer and a call-return choice to preference StateFlows, and the second lists
 * keyboard shortcuts from a shared table. Values are read with collectAsState, so each write
 * through a prefs setter recomposes the screen from the stored value and no local copy is kept.
 * Do-Not-Disturb is stored as one epoch-millisecond deadline, from which the screen derives both
 * whether it is on and its footer text. The keyboard row hands navigation to ShortcutsScreen
 * through the onShortcuts callback.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.settings.GroupedSettingsScaffold
import ru.garsario.garsario.ui.settings.SettingsColors
import ru.garsario.garsario.ui.settings.SettingsGroup
import ru.garsario.garsario.ui.settings.SettingsRow
import ru.garsario.garsario.ui.settings.SettingsSwitchRow
import ru.garsario.garsario.ui.settings.GroupSpacer

/**
 * One hour in milliseconds (3,600,000), added to the current wall-clock time to build
 * Do-Not-Disturb deadlines.
 */
private const val HOUR = 60 * 60 * 1000L

/**
 * Each row reads its state from a flow and writes back through a setter, so a switch shows what
 * was stored rather than what was tapped. onBack drives the back button and onShortcuts the last
 * row.
 */
@Composable
fun DesktopSettingsScreen(onBack: () -> Unit, onShortcuts: () -> Unit) {
    // remember keeps one prefs object across recompositions, so the collectAsState calls below
    // keep collecting the same flows instead of restarting.
    val prefs = remember { Xion.graph.desktopPrefs() }
    val notifications by prefs.notifications.collectAsState()
    val sound by prefs.sound.collectAsState()
    val dndUntil by prefs.dndUntil.collectAsState()
    val autostart by prefs.autostart.collectAsState()
    val closeToTray by prefs.closeToTray.collectAsState()
    // The host is remembered and passed to the scaffold, where the autostart handler posts its
    // message.
    val snackbar = remember { SnackbarHostState() }
    // showSnackbar suspends, so it needs this composition-bound scope, which is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // Kept in a separate store from the desktop prefs. Its setter is called inside a coroutine
    // below, while the desktop setters are called directly.
    val local = remember { Xion.graph.localSettings() }
    val floatingCallReturn by local.floatingCallReturn.collectAsState()

    // Long.MAX_VALUE means "until turned off manually"
    val dndOn = dndUntil == Long.MAX_VALUE || dndUntil > System.currentTimeMillis()

    GroupedSettingsScaffold(
        title = "Компьютер",
        navigationIcon = { BackButton(onBack) },
        snackbar = snackbar,
        largeTitle = false,
    ) {
        // --- Уведомления ---
        SettingsGroup(
            header = "Уведомления Windows",
            footer = "О новых сообщениях — в углу экрана, когда окно HEON " +
                "свёрнуто или закрыто в трей. Нажмите на уведомление — " +
                "откроется этот чат.",
        ) {
            item {
                SettingsSwitchRow(
                    title = "Показывать уведомления",
                    checked = notifications,
                    onChange = prefs::setNotifications,
                    icon = XionIcons.notificationsOutlined,
                    iconColor = SettingsColors.red,
                )
            }
            item {
                SettingsSwitchRow(
                    title = "Звук",
                    checked = sound,
                    onChange = prefs::setSound,
                    icon = XionIcons.volumeUp,
                    iconColor = SettingsColors.orange,
                )
            }
        }
        GroupSpacer()

        // --- Не беспокоить ---
        val dndText = if (dndOn) dndText(dndUntil) else
            "Уведомления и звук на время отключаются; сообщения приходят как обычно."
        // While active, the footer shows the end from dndText; otherwise it explains what the mode
        // does.
        SettingsGroup(header = "Не беспокоить", footer = dndText) {
            // An active mode offers only the turn-off row, and an inactive one offers three
            // durations. Writing 0L turns the mode off because 0 is neither MAX_VALUE nor in the
            // future. Likewise, a deadline already passed (say 14:00 read at 15:00) counts as off.
            if (dndOn) {
                item {
                    SettingsRow(
                        title = "Выключить «Не беспокоить»",
                        icon = XionIcons.notificationsActiveOutlined,
                        iconColor = SettingsColors.green,
                        onClick = { prefs.setDnd(0L) },
                    )
                }
            } else {
                // The deadline is now plus HOUR. For example, now = 1,000,000 gives 3,601,000.
                item {
                    SettingsRow(
                        title = "На 1 час",
                        icon = XionIcons.notificationsOffOutlined,
                        iconColor = SettingsColors.indigo,
                        onClick = { prefs.setDnd(System.currentTimeMillis() + HOUR) },
                    )
                }
                // 8 * HOUR adds 28,800,000 ms to the current time.
                item {
                    SettingsRow(
                        title = "На 8 часов",
                        icon = XionIcons.notificationsOffOutlined,
                        iconColor = SettingsColors.indigo,
                        onClick = {
                            prefs.setDnd(System.currentTimeMillis() + 8 * HOUR)
                        },
                    )
                }
                // This sentinel has no end, and both dndOn and dndText check for it before
                // comparing with the clock.
                item {
                    SettingsRow(
                        title = "Пока не выключу",
                        icon = XionIcons.notificationsOffOutlined,
                        iconColor = SettingsColors.indigo,
                        onClick = { prefs.setDnd(Long.MAX_VALUE) },
                    )
                }
            }
        }
        GroupSpacer()

        // --- Запуск и окно ---
        SettingsGroup(
            header = "Запуск и окно",
            footer = "Когда HEON свёрнут в трей, звонки и сообщения приходят. " +
                "Выйти совсем — правой кнопкой по значку HEON в трее → «Выйти».",
        ) {
            // checked stays bound to the autostart flow, so the switch follows the stored value
            // whatever the setter did.
            item {
                SettingsSwitchRow(
                    title = "Запускать при входе в Windows",
                    checked = autostart,
                    onChange = { on ->
                        if (!prefs.setAutostart(on)) {
                            scope.launch {
                                snackbar.showSnackbar(
                                    message = "Автозапуск недоступен " +
                                        "(нужно установленное приложение).",
                                )
                            }
                        }
                    },
                    icon = XionIcons.devicesOutlined,
                    iconColor = SettingsColors.blue,
                )
            }
            item {
                SettingsSwitchRow(
                    title = "Крестик сворачивает в трей",
                    checked = closeToTray,
                    onChange = prefs::setCloseToTray,
                    icon = XionIcons.closeFullscreen,
                    iconColor = SettingsColors.gray,
                )
            }
        }
        GroupSpacer()

        // --- Возврат к звонку ---
        SettingsGroup(
            header = "Возврат к звонку",
            footer = "Выберите верхнюю панель или перемещаемую кнопку с управлением звонком.",
        ) {
            // Each pair adds one radio row, mapping the stored Boolean to its label: false is the
            // top panel and true is the floating button.
            for (floating in listOf(false to "Верхняя панель", true to "Плавающая кнопка")) {
                val (value, label) = floating
                item {
                    // The whole row is the click target, announced to accessibility as a radio
                    // button. A tap stores the row's value, and the selection then follows the
                    // flow.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = floatingCallReturn == value,
                                onClick = {
                                    scope.launch { local.setFloatingCallReturn(value) }
                                },
                                role = Role.RadioButton,
                            )
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick = null leaves click handling to the row's selectable, so a tap
                        // is handled only once.
                        RadioButton(
                            selected = floatingCallReturn == value,
                            onClick = null,
                        )
                        Text(label, modifier = Modifier.padding(start = 12.dp))
                    }
                }
            }
        }
        GroupSpacer()

        // --- Клавиатура ---
        SettingsGroup {
            item {
                SettingsRow(
                    title = "Горячие клавиши",
                    icon = XionIcons.keyboard,
                    iconColor = SettingsColors.purple,
                    onClick = onShortcuts,
                )
            }
        }
    }
}

/**
 * Shows one row per SHORTCUTS entry in list order. The keys column takes 42% of the row width and
 * the description takes 58%, with a thin outline-coloured divider between them.
 */
@Composable
fun ShortcutsScreen(onBack: () -> Unit) {
    GroupedSettingsScaffold(
        title = "Горячие клавиши",
        navigationIcon = { BackButton(onBack) },
        largeTitle = false,
    ) {
        SettingsGroup {
            for ((keys, desc) in SHORTCUTS) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // maxLines = 1 stops a long combination such as "Alt+↑ / Alt+↓" from
                        // wrapping inside its narrower column.
                        Text(keys, modifier = Modifier.weight(0.42f), maxLines = 1)
                        Box(
                            modifier = Modifier
                                .width(1.dp)
                                .height(16.dp)
                                .background(MaterialTheme.colorScheme.outline),
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(desc, modifier = Modifier.weight(0.58f))
                    }
                }
            }
        }
    }
}

/**
 * Pairs of display text, shown in this order. The key strings are only rendered here and are not
 * parsed into key bindings.
 */
val SHORTCUTS = listOf(
    "Ctrl+N" to "Новый чат",
    "Ctrl+F" to "Поиск по чатам",
    "Ctrl+Shift+F" to "Поиск по открытому чату",
    "Ctrl+E" to "Архив",
    "Alt+↑ / Alt+↓" to "Предыдущий / следующий чат",
    "Ctrl+V" to "Вставить картинку или файл в чат",
    "Enter" to "Отправить",
    "Shift+Enter" to "Новая строка",
    "Esc" to "Закрыть (меню, просмотр, чат)",
)

/**
 * The MAX_VALUE sentinel yields the no-end message. Any other deadline is converted from epoch
 * milliseconds to local time in the system zone and shown as HH:mm with no date. For example, 8
 * hours set at 22:30 reads "06:30", even though that deadline falls on the next day.
 */
private fun dndText(until: Long): String {
    return if (until == Long.MAX_VALUE) {
        "«Не беспокоить» включено, пока вы его не выключите."
    } else {
        val t = java.time.LocalDateTime.ofInstant(
            java.time.Instant.ofEpochMilli(until),
            java.time.ZoneId.systemDefault(),
        )
        "«Не беспокоить» до ${t.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))}."
    }
}
