/*
 * Adapts InviteViewModel.invite into a function taking an InvitePerson, forwarding each call
 * unchanged.
 */
package ru.garsario.garsario.feature.calls.screen.invite

internal class InviteAction(private val viewModel: InviteViewModel) : (InvitePerson) -> Unit {
    override operator fun invoke(person: InvitePerson) {
        viewModel.invite(person)
    }
}
