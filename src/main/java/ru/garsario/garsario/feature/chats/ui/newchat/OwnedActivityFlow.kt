/*
 * Wraps a flow of activity rows so that each emitted list is paired with a fixed owner, letting
 * collectors tell whose rows they received.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.chats.data.db.NewChatActivityRow

class OwnedActivityFlow(
    private val source: Flow<List<NewChatActivityRow>>,
    private val owner: Pair<Long, String>,
) : Flow<Pair<Pair<Long, String>, List<NewChatActivityRow>>> {
    override suspend fun collect(collector: FlowCollector<Pair<Pair<Long, String>, List<NewChatActivityRow>>>) {
        // Каждую выборку строк помечаем владельцем
        source.collect { rows -> collector.emit(owner to rows) }
    }
}
