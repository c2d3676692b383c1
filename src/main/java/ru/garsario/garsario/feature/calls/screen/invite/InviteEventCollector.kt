/*
 * Collects InviteViewModel events and turns them into screen effects. A Message shows a snackbar.
 * A Close passes the invited result to the screen below and removes this entry from the back
 * stack. The caller supplies the navigation objects, the coroutine scope and the snackbar host.
 */
package ru.garsario.garsario.feature.calls.screen.invite

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.calls.screen.entryBelow
import ru.garsario.garsario.feature.calls.screen.popEntry

internal class InviteEventCollector(
    private val navController: NavHostController,
    private val backStackEntry: NavBackStackEntry,
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<InviteViewModel.Event> {
    override suspend fun emit(value: InviteViewModel.Event) {
        when (value) {
            is InviteViewModel.Event.Message -> coroutineScope.launch {
                snackbarHostState.showSnackbar(value.text)
            }
            is InviteViewModel.Event.Close -> {
                // The result is stored before popping, while the entry below can still be found
                // relative to this one. If there is no entry below, nothing is stored.
                navController.entryBelow(backStackEntry)
                    ?.savedStateHandle
                    ?.set("call_invite_result", value.invited)
                navController.popEntry(backStackEntry)
            }
        }
    }
}
