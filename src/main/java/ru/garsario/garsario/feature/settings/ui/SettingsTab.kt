package ru.garsario.garsario.feature.settings.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.nav.AdminModerationRoute
import ru.garsario.garsario.app.nav.AdminReportsRoute
import ru.garsario.garsario.app.nav.AdminRoute
import ru.garsario.garsario.app.nav.CallsSettingsRoute
import ru.garsario.garsario.app.nav.DesktopSettingsRoute
import ru.garsario.garsario.app.nav.EventsSettingsRoute
import ru.garsario.garsario.app.nav.NotificationsSettingsRoute
import ru.garsario.garsario.app.nav.PrivacySettingsRoute
import ru.garsario.garsario.app.nav.ProfileRoute
import ru.garsario.garsario.app.nav.SecurityRoute
import ru.garsario.garsario.app.nav.StatusSettingsRoute
import ru.garsario.garsario.app.nav.ThemesRoute
import ru.garsario.garsario.feature.safety.ui.rememberOpenLegal
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.settings.GroupSpacer
import ru.garsario.garsario.ui.settings.GroupedSettingsScaffold
import ru.garsario.garsario.ui.settings.SettingsActionRow
import ru.garsario.garsario.ui.settings.SettingsColors
import ru.garsario.garsario.ui.settings.SettingsGroup
import ru.garsario.garsario.ui.settings.SettingsRow

/** Вкладка «Настройки»: корневой список разделов с бейджами; разделы открываются в правой панели. */
@Composable
fun SettingsTab(nav: NavHostController) {
    val vm = viewModel<SettingsViewModel>(initializer = { SettingsTabViewModelFactory(this) as SettingsViewModel })
    val user by vm.user.collectAsStateWithLifecycle()
    val badges by vm.badges.collectAsStateWithLifecycle()
    val appearance by vm.appearanceShort.collectAsStateWithLifecycle()
    val reportsSupported by vm.reportsSupported.collectAsStateWithLifecycle()
    val loggingOut by vm.loggingOut.collectAsStateWithLifecycle()
    val urls by vm.legalUrls.collectAsStateWithLifecycle()
    val openLegal = rememberOpenLegal()
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(vm) { vm.onShown() }
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(it) } }
    val admin = user?.isAdmin == true

    GroupedSettingsScaffold(title = "Настройки", navigationIcon = {}, snackbar = snackbar) {
        SettingsGroup {
            item {
                SettingsRow(
                    title = user?.fullName?.ifBlank { null } ?: "Профиль",
                    icon = XionIcons.personOutline,
                    iconColor = SettingsColors.blue,
                    value = user?.login?.takeIf { it.isNotBlank() }?.let { "@$it" },
                    onClick = { nav.open(ProfileRoute) },
                )
            }
        }
        GroupSpacer()
        SettingsGroup(header = "Аккаунт") {
            item { Row("Уведомления", XionIcons.notificationsOutlined, SettingsColors.red) { nav.open(NotificationsSettingsRoute) } }
            item { Row("Конфиденциальность", XionIcons.lockOutline, SettingsColors.indigo) { nav.open(PrivacySettingsRoute) } }
            item { Row("Безопасность", XionIcons.verifiedUserOutlined, SettingsColors.green) { nav.open(SecurityRoute) } }
        }
        GroupSpacer()
        SettingsGroup(header = "Приложение") {
            item {
                SettingsRow(title = "Темы", icon = XionIcons.visibilityOutlined, iconColor = SettingsColors.purple, value = appearance, onClick = { nav.open(ThemesRoute) })
            }
            item { Row("Звонки", XionIcons.call, SettingsColors.green) { nav.open(CallsSettingsRoute) } }
            item { Row("Мероприятия", XionIcons.eventOutlined, SettingsColors.orange) { nav.open(EventsSettingsRoute) } }
            item { Row("Статусы", XionIcons.timerOutlined, SettingsColors.pink) { nav.open(StatusSettingsRoute) } }
            item { Row("Данные и память", XionIcons.dns, SettingsColors.teal) { nav.open(DataStorageRoute) } }
            item { Row("Компьютер", XionIcons.devicesOutlined, SettingsColors.gray) { nav.open(DesktopSettingsRoute) } }
        }
        GroupSpacer()
        SettingsGroup(header = "HEON", footer = vm.versionLabel) {
            item {
                SettingsRow(
                    title = "Предложения",
                    icon = XionIcons.forumOutlined,
                    iconColor = SettingsColors.blue,
                    badge = badges.suggestions,
                    onClick = { vm.suggestionsRoute()?.let { nav.open(it) } },
                )
            }
            if (admin) {
                item { SettingsRow(title = "Админка", icon = XionIcons.settingsOutlined, iconColor = SettingsColors.red, badge = badges.admins, onClick = { nav.open(AdminRoute) }) }
                item { Row("Модерация", XionIcons.ShieldOutlined, SettingsColors.red) { nav.open(AdminModerationRoute) } }
                if (reportsSupported) {
                    item { SettingsRow(title = "Жалобы", icon = XionIcons.errorOutline, iconColor = SettingsColors.red, badge = badges.reports, onClick = { nav.open(AdminReportsRoute) }) }
                }
            }
            item {
                SettingsRow(
                    title = "Проверить обновления",
                    icon = XionIcons.refresh,
                    iconColor = SettingsColors.green,
                    badge = if (badges.update) 1 else 0,
                    onClick = vm::checkUpdate,
                )
            }
            item { Row("Пользовательское соглашение", XionIcons.descriptionOutlined, SettingsColors.gray) { openLegal(urls.terms) } }
            item { Row("Политика конфиденциальности", XionIcons.descriptionOutlined, SettingsColors.gray) { openLegal(urls.privacy) } }
            item { Row("Поддержка", XionIcons.helpOutline, SettingsColors.gray) { openLegal(urls.support) } }
        }
        GroupSpacer()
        SettingsGroup {
            item { SettingsActionRow(if (loggingOut) "Выходим…" else "Выйти из аккаунта", SettingsColors.red, enabled = !loggingOut, onClick = vm::logout) }
        }
    }
}

@Composable
private fun Row(title: String, icon: androidx.compose.ui.graphics.vector.ImageVector, color: Color, onClick: () -> Unit) =
    SettingsRow(title = title, icon = icon, iconColor = color, onClick = onClick)
