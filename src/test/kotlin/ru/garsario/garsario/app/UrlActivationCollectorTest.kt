/*
 * Checks that a clicked toast URL from the activation ledger does three things: restores and shows
 * a minimized window, and queues navigation to the notice's route. The URL is one the ledger
 * itself issued, for a notice stamped with the current account session.
 */
package ru.garsario.garsario.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.WindowState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.core.push.DesktopNotice
import ru.garsario.garsario.core.push.NotificationOwnership
import ru.garsario.garsario.core.push.ToastActivationLedger

class UrlActivationCollectorTest {
    @Test
    fun `a toast click shows the window and opens the notice's chat for its own account`() = runTest {
        val ownership = NotificationOwnership().apply { accountChanged("u1") }
        val ledger = ToastActivationLedger()
        // The notice is stamped with the session of account u1, which is still current when the
        // URL is emitted.
        val url = ledger.register(DesktopNotice("Анна", "привет", route = ChatRoute("c1"), ownerId = "u1", ownerSession = ownership.stamp()))
        val state = WindowState(isMinimized = true)
        val visible = mutableStateOf(false)
        val nav = NavRequests()
        // emit stands in for the platform delivering the activation URL.
        UrlActivationCollector(ledger, state, ownership, visible, nav).emit(url)
        assertTrue(visible.value)
        assertFalse(state.isMinimized)
        // first() suspends until a request is queued, so this also proves emit queued one.
        assertEquals(ChatRoute("c1"), nav.ownedRequests.first().route)
    }
}
