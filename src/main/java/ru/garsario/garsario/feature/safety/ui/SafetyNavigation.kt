/*
 * Adds the delete-account and admin-reports destinations to the graph, keyed by their route
 * classes; each screen's back callback passes that destination's own back-stack entry to popFrom.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.garsario.garsario.app.nav.AdminReportsRoute
import ru.garsario.garsario.app.nav.DeleteAccountRoute
import ru.garsario.garsario.feature.settings.ui.popFrom

/** Регистрирует экраны удаления аккаунта и админ-жалоб. */
fun NavGraphBuilder.safetyGraph(nav: NavHostController) {
    // The back lambda captures this destination's entry, so popFrom always receives the entry of
    // the screen that was shown.
    composable(DeleteAccountRoute::class) { entry ->
        DeleteAccountScreen(onBack = { nav.popFrom(entry) })
    }
    composable(AdminReportsRoute::class) { entry ->
        AdminReportsScreen(onBack = { nav.popFrom(entry) })
    }
}
