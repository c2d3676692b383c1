/*
 * Registers the call and invite destinations on the navigation graph, each typed route rendering
 * its screen with its back-stack entry and the shared controller.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.garsario.garsario.app.nav.CallRoute
import ru.garsario.garsario.app.nav.InviteRoute
import ru.garsario.garsario.feature.calls.screen.invite.InviteScreen

fun NavGraphBuilder.callScreenGraph(nav: NavHostController) {
    composable<CallRoute> { entry -> CallScreen(entry, nav) }
    composable<InviteRoute> { entry -> InviteScreen(entry, nav) }
}
