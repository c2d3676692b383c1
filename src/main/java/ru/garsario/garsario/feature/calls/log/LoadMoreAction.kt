/*
 * Wraps CallsLogViewModel.loadMore as a no-argument callback.
 */
package ru.garsario.garsario.feature.calls.log

internal class LoadMoreAction(
    private val viewModel: CallsLogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
