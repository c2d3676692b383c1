package ru.garsario.garsario.feature.calls.screen

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.toRoute

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.nav.InviteRoute

/**
 * Приёмник событий [CallScreenEvent] от [CallScreenViewModel]: закрытие экрана,
 * переход к приглашению и переход в чат.
 */
internal class CallScreenEventCollector(
    private val nav: NavHostController,
    private val entry: NavBackStackEntry,
) : FlowCollector<CallScreenEvent> {
    override suspend fun emit(event: CallScreenEvent) {
        when (event) {
            CallScreenEvent.Close -> nav.popEntry(entry)
            is CallScreenEvent.OpenInvite -> {
                nav.navigate(InviteRoute(event.roomId))
            }
            is CallScreenEvent.OpenChat -> {
                // Закрываем звонок; если под ним уже открыт этот же чат
                // (тот же chatId), повторно в него не переходим.
                nav.popEntry(entry)
                // This is read after popEntry, so the check sees what the call screen left on top.
                // It is null if the stack is empty.
                val top = nav.currentBackStackEntry
                // hasRoute guards toRoute, because decoding a ChatRoute from another destination
                // is invalid. The && stops first.
                val already = top?.destination?.hasRoute<ChatRoute>() == true &&
                    top.toRoute<ChatRoute>().chatId == event.chat.chatId
                if (!already) nav.navigate(event.chat)
            }
        }
    }
}
