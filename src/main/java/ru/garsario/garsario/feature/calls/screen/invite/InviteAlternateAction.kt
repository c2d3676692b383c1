/*
 * Forwards each InvitePerson to InviteViewModel.invite; because the class is private, only code in
 * this file can use it.
 */
package ru.garsario.garsario.feature.calls.screen.invite

private class InviteAlternateAction(private val viewModel: InviteViewModel) : (InvitePerson) -> Unit {
    override operator fun invoke(it: InvitePerson) {
        viewModel.invite(it)
    }
}
