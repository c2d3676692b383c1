/*
 * Adapts InviteViewModel.setQuery into a String-taking function, forwarding each query text
 * unchanged.
 */
package ru.garsario.garsario.feature.calls.screen.invite

internal class SetQueryAction(private val viewModel: InviteViewModel) : (String) -> Unit {
    override operator fun invoke(it: String) {
        viewModel.setQuery(it)
    }
}
