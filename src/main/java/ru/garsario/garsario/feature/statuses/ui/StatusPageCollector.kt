/*
 * Handles (page, scrolling) pairs from a flow: once scrolling stops, it reports the settled page's
 * item id to completion and then calls whatever settle callback the State holds at that moment.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.statuses.data.StatusItem

internal class StatusPageCollector(
    private val items: List<StatusItem>,
    private val completion: StatusCompletion,
    private val onSettledNow: State<(Int) -> Unit>,
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val (page, scrolling) = value
        if (!scrolling) {
            // getOrNull skips completion when the page lies beyond the list, but the settle
            // callback below still fires for that page.
            items.getOrNull(page)?.let { completion.entered(it.id) }
            onSettledNow.value.invoke(page)
        }
    }
}
