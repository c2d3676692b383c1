/*
 * No-argument callback that forwards each call to the view model's openProposals.
 */
package ru.garsario.garsario.feature.events.ui

internal class OpenProposalsAction(
    private val viewModel: EventsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.openProposals()
}
