/*
 * Wraps CallsLogViewModel.refresh as a no-argument callback.
 */
package ru.garsario.garsario.feature.calls.log

internal class RefreshAction(
    private val viewModel: CallsLogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
