/*
 * Handles activation URLs from clicked toasts. It consumes the matching notice from the ledger,
 * shows and restores the window, and then opens the notice's route.
 */
package ru.garsario.garsario.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.core.push.NotificationOwnership
import ru.garsario.garsario.core.push.ToastActivationLedger
import ru.garsario.garsario.showWindowRequests

internal class UrlActivationCollector(
    private val activations: ToastActivationLedger,
    private val state: WindowState,
    private val ownership: NotificationOwnership,
    private val visibleState: MutableState<Boolean>,
    private val navRequests: NavRequests,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The ownership check is passed into consume. If consume returns null, the window is still
        // shown but no route opens.
        val notice = activations.consume(value) { it.owned(ownership) }
        visibleState.value = true
        state.isMinimized = false
        // Incrementing the shared counter signals a show request even when the visible flag was
        // already true.
        showWindowRequests.value++
        notice?.route?.let { route ->
            navRequests.openOwned(route) { notice.owned(ownership) }
        }
    }
}
