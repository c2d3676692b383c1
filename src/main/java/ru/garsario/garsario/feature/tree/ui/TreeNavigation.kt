/*
 * Registers the tree feature's destinations in the navigation graph, and each one is built from
 * its typed route entry.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.garsario.garsario.app.nav.FamilySettingsRoute
import ru.garsario.garsario.app.nav.RelativesTreeRoute
import ru.garsario.garsario.feature.events.common.popFrom

/** Экраны живого дерева: редактор Родни и настройки семьи. */
fun NavGraphBuilder.treeGraph(nav: NavHostController) {
    // toRoute decodes focusId and path from the entry's arguments into the RelativesTreeRoute that
    // the screen reads.
    composable<RelativesTreeRoute> { entry -> RelativesTreeScreen(nav, entry.toRoute()) }
    // FamilySettingsViewModel читает familyId и familyName из SavedStateHandle этой записи.
    composable<FamilySettingsRoute> { entry -> FamilySettingsScreen(onBack = { nav.popFrom(entry) }) }
}
