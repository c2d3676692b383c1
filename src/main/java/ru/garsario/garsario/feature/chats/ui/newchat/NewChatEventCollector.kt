/*
 * Handles one-off new-chat events. Message shows a snackbar, and Open navigates to the route it
 * carries.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.app.nav.NewChatRoute

internal class NewChatEventCollector(
    private val snackbar: SnackbarHostState,
    private val nav: NavHostController,
) : FlowCollector<NewChatEvent> {
    override suspend fun emit(e: NewChatEvent) {
        when (e) {
            is NewChatEvent.Message -> snackbar.showSnackbar(e.text)
            is NewChatEvent.Open -> nav.navigate(e.route) {
                // Inclusive popUpTo also takes NewChatRoute itself off the back stack, so Back
                // from the opened route skips this screen.
                popUpTo<NewChatRoute> { inclusive = true }
            }
        }
    }
}
