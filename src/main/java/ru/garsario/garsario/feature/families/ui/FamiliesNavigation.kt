/*
 * Registers the families feature's destinations on a navigation graph, each keyed by a typed route
 * class and given the same NavHostController. Only the hub also receives its back stack entry's
 * SavedStateHandle.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.garsario.garsario.app.nav.AdminModerationRoute
import ru.garsario.garsario.app.nav.CreateFamilyRoute
import ru.garsario.garsario.app.nav.FamiliesHubRoute
import ru.garsario.garsario.app.nav.FamilyDetailRoute
import ru.garsario.garsario.app.nav.FamilyModerationRoute
import ru.garsario.garsario.app.nav.FindFamilyRoute
import ru.garsario.garsario.feature.moderation.ui.AdminModerationScreen

/**
 * Подключает экраны фичи «Семьи» к графу навигации.
 */
fun NavGraphBuilder.familiesGraph(nav: NavHostController) {
    // Главный экран вкладки: SavedStateHandle хаба пробрасываем явно.
    composable<FamiliesHubRoute> { entry ->
        FamiliesHubScreen(nav, entry.savedStateHandle)
    }
    // Unlike the hub, these destinations ignore their back stack entry and pass only the
    // controller on.
    composable<FindFamilyRoute> { FindFamilyScreen(nav) }
    composable<CreateFamilyRoute> { CreateFamilyScreen(nav) }
    composable<FamilyDetailRoute> { FamilyDetailScreen(nav) }
    composable<FamilyModerationRoute> { FamilyModerationScreen(nav) }
    // A screen from the moderation feature, reachable through this families graph.
    composable<AdminModerationRoute> { AdminModerationScreen(nav) }
}
