/*
 * Registers the full-screen settings destinations in a NavGraphBuilder, one composable per typed
 * route, and wires each screen to the NavHostController only through small callbacks. Each
 * destination builds its back callback from popFrom, so back pops only while that destination's
 * own entry is on top. A few screens also get forward links, such as auto-download from data
 * storage, blocked users from privacy, and account deletion from security. ProfileScreen and
 * CallsSettingsScreen also take the controller itself.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.garsario.garsario.app.nav.AdminRoute
import ru.garsario.garsario.app.nav.BlockedUsersRoute
import ru.garsario.garsario.app.nav.CallDiagnosticsRoute
import ru.garsario.garsario.app.nav.CallsSettingsRoute
import ru.garsario.garsario.app.nav.DeleteAccountRoute
import ru.garsario.garsario.app.nav.EditProfileRoute
import ru.garsario.garsario.app.nav.EventsSettingsRoute
import ru.garsario.garsario.app.nav.NotificationsSettingsRoute
import ru.garsario.garsario.app.nav.PrivacySettingsRoute
import ru.garsario.garsario.app.nav.ProfileRoute
import ru.garsario.garsario.app.nav.SecurityRoute
import ru.garsario.garsario.app.nav.StatusSettingsRoute
import ru.garsario.garsario.app.nav.ThemesRoute
import ru.garsario.garsario.feature.admin.ui.AdminScreen
import ru.garsario.garsario.feature.chats.ui.blocked.BlockedUsersScreen
import ru.garsario.garsario.feature.profile.ui.EditProfileScreen
import ru.garsario.garsario.feature.profile.ui.NotificationsSettingsScreen
import ru.garsario.garsario.feature.profile.ui.PrivacySettingsScreen
import ru.garsario.garsario.feature.profile.ui.ProfileScreen
import ru.garsario.garsario.feature.profile.ui.SecurityScreen
import ru.garsario.garsario.feature.settings.diagnostics.CallDiagnosticsScreen
import ru.garsario.garsario.feature.themes.ui.ThemesScreen

/**
 * Граф настроечных полноэкранных маршрутов: хранилище данных и автозагрузка, профиль и его
 * под-экраны, безопасность (включая удаление аккаунта), темы, админка, настройки
 * звонков/событий/статуса, журнал диагностики звонков.
 */
fun NavGraphBuilder.settingsGraph(nav: NavHostController) {
    composable<ProfileRoute> { entry ->
        val onBack = remember(nav, entry) { { nav.popFrom(entry) } }
        ProfileScreen(nav, entry, onBack)
    }

    composable<EditProfileRoute> { entry ->
        val onBack = remember(nav, entry) { { nav.popFrom(entry) } }
        EditProfileScreen(nav, onBack)
    }

    composable<DataStorageRoute> { entry ->
        val onBack = remember(nav, entry) { { nav.popFrom(entry) } }
        // launchSingleTop keeps repeated taps from stacking a second AutoDownload entry while one
        // is already on top. Only nav is a key because the lambda does not use entry.
        val onAutoDownload = remember(nav) { { nav.navigate(AutoDownloadRoute) { launchSingleTop = true } } }
        DataStorageSettingsScreen(onBack, onAutoDownload)
    }

    composable<AutoDownloadRoute> { entry ->
        val onBack = remember(nav, entry) { { nav.popFrom(entry) } }
        AutoDownloadSettingsScreen(onBack)
    }

    composable<NotificationsSettingsRoute> { entry ->
        val onBack = remember(nav, entry) { { nav.popFrom(entry) } }
        NotificationsSettingsScreen(onBack)
    }

    composable<PrivacySettingsRoute> { entry ->
        val onBack = remember(nav, entry) { { nav.popFrom(entry) } }
        // navigate is called without options, so the default behaviour applies and each call
        // pushes a BlockedUsers entry.
        val onBlockedUsers = remember(nav) { { nav.navigate(BlockedUsersRoute) } }
        PrivacySettingsScreen(onBack, onBlockedUsers)
    }

    composable<BlockedUsersRoute> { entry ->
        val onBack = remember(nav, entry) { { nav.popFrom(entry) } }
        BlockedUsersScreen(onBack)
    }

    composable<SecurityRoute> { entry ->
        val onBack = remember(nav, entry) { { nav.popFrom(entry) } }
        // As with auto-download, launchSingleTop stops DeleteAccount from being pushed twice on
        // top of itself.
        val onDeleteAccount = remember(nav) { { nav.navigate(DeleteAccountRoute) { launchSingleTop = true } } }
        SecurityScreen(
            onBack = onBack,
            onDeleteAccount = onDeleteAccount,
        )
    }

    composable<ThemesRoute> { entry ->
        val onBack = remember(nav, entry) { { nav.popFrom(entry) } }
        ThemesScreen(onBack)
    }

    composable<AdminRoute> { entry ->
        val onBack = remember(nav, entry) { { nav.popFrom(entry) } }
        AdminScreen(onBack)
    }

    composable<CallsSettingsRoute> { entry ->
        val onBack = remember(nav, entry) { { nav.popFrom(entry) } }
        // The controller is passed in whole, so this screen can navigate on its own as well as
        // through onBack.
        CallsSettingsScreen(nav, onBack)
    }

    composable<EventsSettingsRoute> { entry ->
        val onBack = remember(nav, entry) { { nav.popFrom(entry) } }
        EventsSettingsScreen(onBack)
    }

    composable<StatusSettingsRoute> { entry ->
        val onBack = remember(nav, entry) { { nav.popFrom(entry) } }
        StatusSettingsScreen(onBack)
    }

    composable<CallDiagnosticsRoute> { entry ->
        val onBack = remember(nav, entry) { { nav.popFrom(entry) } }
        CallDiagnosticsScreen(onBack)
    }
}

/**
 * pop только если именно [entry] сейчас на вершине стека.
 * Идемпотентно: второй быстрый тап — no-op.
 */
fun NavHostController.popFrom(entry: NavBackStackEntry) {
    // Compares the ids of the current top entry and the given entry. With an empty stack, the
    // current entry is null, the comparison is false and nothing is popped. For example, with
    // Profile on top, the first back tap pops it. The top entry then changes, the ids differ, and
    // a second tap on the same entry does nothing.
    if (currentBackStackEntry?.id == entry.id) popBackStack()
}
