/*
 * No-argument callback that forwards each call to the view model's retry.
 */
package ru.garsario.garsario.feature.events.ui

internal class RetryAction(
    private val viewModel: EventsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.retry()
}
