/*
 * Suspends until the view model's people map contains the given id, then returns that map.
 */
package ru.garsario.garsario.feature.calls.screen

import kotlinx.coroutines.flow.first

internal class AwaitPeerPeople (
    private val viewModel: CallScreenViewModel,
    private val id: String
) {
    suspend fun run() = viewModel._people.first(
        ContainsIdPredicate(id)
    )
}
