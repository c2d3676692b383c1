/*
 * Registers the calls history destination in a navigation graph and hands the host controller to
 * its screen.
 */
package ru.garsario.garsario.feature.calls.log

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.garsario.garsario.app.nav.CallsLogRoute

/** Mounts [CallsLogScreen] at the type-safe [CallsLogRoute]. */
fun NavGraphBuilder.callsLogGraph(nav: NavHostController) {
    // The entry is matched by the CallsLogRoute type.
    composable<CallsLogRoute> {
        CallsLogScreen(nav = nav)
    }
}
