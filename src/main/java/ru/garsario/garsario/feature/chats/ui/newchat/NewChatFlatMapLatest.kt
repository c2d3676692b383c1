/*
 * Streams owner-tagged activity rows into the given collector. With no user id it emits one empty
 * list and ends; otherwise a minute clock yields a 30-day cutoff, and each new cutoff cancels the
 * previous ObserveActivityLatest run.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import ru.garsario.garsario.feature.chats.data.db.NewChatActivityRow

internal class NewChatFlatMapLatest(
    private val viewModel: NewChatViewModel,
) {
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend operator fun invoke(
        collector:
            FlowCollector<Pair<Pair<Long, String?>, List<NewChatActivityRow>>>,
        owner: Pair<Long, String?>,
    ) {
        val (_, selfId) = owner
        val flow =
            (
                if (selfId == null) {
                    // Unknown owner: emit an empty activity list.
                    flowOf(owner to emptyList())
                } else {
                    flow { // Wall clock is re-read on every tick; the 60s tick
                        // recomputes the 30-day window even when the chat list
                        // is silent.
                        while (true) {
                            // The L suffix keeps the product in Long, since 2,592,000,000 ms
                            // exceeds Int range; now 3,000,000,000 gives cutoff 408,000,000.
                            emit(System.currentTimeMillis() - 30L * 24 * 3600 * 1000)
                            delay(60_000L)
                        }
                    }.transformLatest {
                        cutoff ->
                        ObserveActivityLatest(viewModel, selfId)(this, cutoff)
                    }.map { owner to it }
                }
            )
        // For a known user this suspends until the caller's coroutine is cancelled, because the
        // clock loop never ends.
        collector.emitAll(flow)
    }
}
