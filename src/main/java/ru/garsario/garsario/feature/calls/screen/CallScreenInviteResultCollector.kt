package ru.garsario.garsario.feature.calls.screen

import androidx.navigation.NavBackStackEntry

import kotlinx.coroutines.flow.FlowCollector

/**
 * Результат экрана приглашения приходит через savedStateHandle: сбрасываем его,
 * чтобы не сработал повторно, и передаём во VM.
 */
internal class CallScreenInviteResultCollector(
    private val entry: NavBackStackEntry,
    private val vm: CallScreenViewModel,
) : FlowCollector<Boolean?> {
    override suspend fun emit(invited: Boolean?) {
        // null means no pending result.
        if (invited != null) {
            // The result is cleared before forwarding, so a repeated emission of the same value is
            // not delivered twice.
            entry.savedStateHandle["call_invite_result"] = null
            vm.onInviteClosed(invited)
        }
    }
}
