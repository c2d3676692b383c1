/*
 * Wraps InviteViewModel.close as a no-argument function that forwards each call unchanged.
 */
package ru.garsario.garsario.feature.calls.screen.invite

internal class CloseAction(private val viewModel: InviteViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.close()
    }
}
