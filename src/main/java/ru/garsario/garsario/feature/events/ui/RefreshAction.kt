/*
 * No-argument callback that forwards each call to the view model's refresh.
 */
package ru.garsario.garsario.feature.events.ui

internal class RefreshAction(
    private val viewModel: EventsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
