/*
 * Applies a frequent-people list to view model state only while its owner tag still matches the
 * current session epoch and signed-in user.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FrequentPeopleCollector(
    private val viewModel: NewChatViewModel,
) : FlowCollector<Pair<Pair<Long, String?>, List<FrequentPerson>>> {
    override suspend fun emit(
        pair: Pair<Pair<Long, String?>, List<FrequentPerson>>
    ) {
        val (owner, frequent) = pair
        // Apply only for the still-current owner + session.
        if (viewModel.tokens.sessionEpoch != owner.first) return
        if (viewModel.auth.state.value.user?.id != owner.second)
            return
        // The state's own selfId is rechecked, so a list never lands in state built for another
        // user.
        viewModel._state.update { s ->
            if (s.selfId == owner.second) s.copy(frequent = frequent) else s
        }
    }
}
