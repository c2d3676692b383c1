/*
 * Wraps CallsLogViewModel.load as a no-argument callback.
 */
package ru.garsario.garsario.feature.calls.log

internal class LoadAction(
    private val viewModel: CallsLogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
