/*
 * Registers the formal tree screen as the navigation destination for TreeRoute, passing it the
 * controller.
 */
package ru.garsario.garsario.feature.tree.formal

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

import ru.garsario.garsario.app.nav.TreeRoute
import ru.garsario.garsario.feature.tree.formal.ui.FormalTreeScreen

fun NavGraphBuilder.formalTreeGraph(nav: NavHostController) {
    composable<TreeRoute> { FormalTreeScreen(nav) }
}
