package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.garsario.garsario.app.nav.StatusViewerRoute

fun NavGraphBuilder.statusesGraph(nav: NavHostController) {
    composable<StatusViewerRoute> { entry ->
        val onBack = remember(nav, entry) {
            {
                // Pop only while this entry is still on top, so a repeated call doesn't pop another screen
                val currentEntry = nav.currentBackStackEntry
                if (currentEntry?.id == entry.id) {
                    nav.popBackStack()
                }
                // Keeps the lambda typed as () -> Unit, dropping the Boolean from popBackStack.
                Unit
            }
        }
        StatusViewerScreen(onBack)
    }
}
