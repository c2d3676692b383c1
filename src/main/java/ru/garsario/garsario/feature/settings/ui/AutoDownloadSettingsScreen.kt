package ru.garsario.garsario.feature.settings.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AUTO_DOWNLOAD_LIMITS_MIB
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoDownloadSettings
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoMediaKind
import ru.garsario.garsario.feature.chats.ui.media.autodownload.AutoNetwork
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.settings.GroupSpacer
import ru.garsario.garsario.ui.settings.GroupedSettingsScaffold
import ru.garsario.garsario.ui.settings.SettingsColors
import ru.garsario.garsario.ui.settings.SettingsGroup
import ru.garsario.garsario.ui.settings.SettingsRow
import ru.garsario.garsario.ui.settings.SettingsSwitchRow

@Composable
fun DataStorageSettingsScreen(
    onBack: () -> Unit,
    onAutoDownload: () -> Unit
) {
    GroupedSettingsScaffold("Данные и хранилище", { BackButton(onBack) }) {
        SettingsGroup {
            item {
                SettingsRow(
                    "Автоматическая загрузка медиа",
                    XionIcons.descriptionOutlined,
                    SettingsColors.blue,
                    onClick = onAutoDownload
                )
            }
        }
    }
}

@Composable
fun AutoDownloadSettingsScreen(onBack: () -> Unit) {
    val viewModel: SettingsViewModel = xionViewModel()
    AutoDownloadSettingsContent(viewModel.autoDownloadSettings, onBack)
}

@Composable
fun AutoDownloadSettingsContent(
    settings: AutoDownloadSettings,
    onBack: () -> Unit
) {
    // Recomposes whenever the settings config emits, so confirmed saves show up without local
    // bookkeeping.
    val config by settings.config.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Holds the network whose size dialog is open. Null means no dialog is shown.
    var choosingLimit by remember { mutableStateOf<AutoNetwork?>(null) }

    // Every edit goes through this wrapper. A save that throws shows a snackbar instead of
    // crashing, and the switches keep showing the stored value because they read config, not local
    // state.
    fun change(action: () -> Unit) {
        runCatching(action).onFailure {
            scope.launch { snackbarHostState.showSnackbar("Не удалось сохранить настройки. Попробуйте ещё раз.") }
        }
    }

    GroupedSettingsScaffold(
        "Автоматическая загрузка медиа",
        { BackButton(onBack) },
        snackbar = snackbarHostState
    ) {
        // Only these three networks get settings. UNKNOWN and OFFLINE have no group, which the
        // note below explains. requireNotNull throws during composition if config has no profile
        // for a listed network.
        listOf(AutoNetwork.WIFI, AutoNetwork.MOBILE, AutoNetwork.ROAMING).forEach { network ->
            val profile = requireNotNull(config.profile(network))
            SettingsGroup(
                header = network.title(),
                footer = "Лимит действует на каждый файл. Медиа сохраняются в кэше HEON, без добавления в галерею и автоматического воспроизведения."
            ) {
                item {
                    SettingsSwitchRow(
                        title = "Автозагрузка",
                        checked = profile.enabled,
                        onChange = { enabled -> change { settings.setEnabled(network, enabled) } },
                        icon = XionIcons.networkCheck,
                        iconColor = SettingsColors.blue
                    )
                }
                // One switch per media kind, in the enum's declared order.
                AutoMediaKind.entries.forEach { kind ->
                    // Media switches show the stored choice regardless of the auto-download toggle
                    val checked = profile.copy(enabled = true).allows(kind)
                    item {
                        SettingsSwitchRow(kind.title(), checked, { allowed -> change { settings.setMedia(network, kind, allowed) } }, XionIcons.descriptionOutlined, SettingsColors.gray)
                    }
                }
                item {
                    SettingsRow(
                        title = "Максимальный размер файла",
                        icon = XionIcons.descriptionOutlined,
                        iconColor = SettingsColors.blue,
                        value = "${profile.limitMiB} МиБ",
                        onClick = { choosingLimit = network }
                    )
                }
            }
            GroupSpacer()
        }
        Text("При неизвестном типе сети или без подключения автозагрузка отключена. Для VPN учитывается сеть под ним. Открывать и загружать медиа вручную можно при выключенной автозагрузке.", Modifier.padding(horizontal = 16.dp))
    }

    choosingLimit?.let { network ->
        AlertDialog(
            onDismissRequest = { choosingLimit = null },
            title = { Text("Размер файла · ${network.title()}") },
            text = {
                Column(Modifier.selectableGroup()) {
                    AUTO_DOWNLOAD_LIMITS_MIB.forEach { limit ->
                        val selected = config.profile(network)?.limitMiB == limit
                        Row(
                            Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton) {
                                change { settings.setLimitMiB(network, limit) }
                                // The dialog closes even when the save fails. The failure is
                                // reported only through the snackbar.
                                choosingLimit = null
                            }.padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected, null)
                            Text("$limit МиБ", Modifier.padding(start = 8.dp))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { choosingLimit = null }) { } }
        )
    }
}

/**
 * An exhaustive when, so adding a network value will not compile until it has a title here.
 */
private fun AutoNetwork.title() = when (this) {
    AutoNetwork.WIFI -> "Wi-Fi"
    AutoNetwork.MOBILE -> "Мобильная / лимитная сеть"
    AutoNetwork.ROAMING -> "Роуминг"
    AutoNetwork.UNKNOWN -> "Неизвестная сеть"
    AutoNetwork.OFFLINE -> "Без подключения"
}

/**
 * Also exhaustive, so every media kind needs a label before it can be shown.
 */
private fun AutoMediaKind.title() = when (this) {
    AutoMediaKind.PHOTO -> "Фотографии"
    AutoMediaKind.VOICE -> "Голосовые сообщения"
    AutoMediaKind.VIDEO -> "Видео"
    AutoMediaKind.FILE -> "Файлы"
}
