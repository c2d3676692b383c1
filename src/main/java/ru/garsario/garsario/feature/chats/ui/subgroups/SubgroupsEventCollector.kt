/*
 * Handles one-shot subgroup events as a flow collector: Open navigates to its route, and Message
 * shows its text in a snackbar.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController

import kotlinx.coroutines.flow.FlowCollector

class SubgroupsEventCollector(
    private val snackbar: SnackbarHostState,
    private val navController: NavHostController
) : FlowCollector<SubgroupsEvent> {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so the next event is not handled
     * until then.
     */
    override suspend fun emit(e: SubgroupsEvent) {
        when (e) {
            is SubgroupsEvent.Open -> navController.navigate(e.route)
            is SubgroupsEvent.Message -> snackbar.showSnackbar(e.text)
        }
    }
}
