/*
 * Adds the announcements screen to the navigation graph and connects its back and navigate
 * callbacks to the controller.
 */
package ru.garsario.garsario.feature.announcements.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

import ru.garsario.garsario.app.nav.AnnouncementsRoute

fun NavGraphBuilder.announcementsGraph(nav: NavHostController) {
    // Back pops only while this entry is on top, so a second tap can't pop the screen beneath.
    // launchSingleTop avoids stacking a route that is already on top.
    composable<AnnouncementsRoute> { entry ->
        AnnouncementsScreen(
            onBack = { if (nav.currentBackStackEntry?.id == entry.id) nav.popBackStack() },
            onNavigate = { route -> nav.navigate(route) { launchSingleTop = true } }
        )
    }
}
