package ru.garsario.garsario.feature.calls.screen.invite

/** Invite candidates split into recent contacts and everyone else. */
data class InviteSections(
    val recent: List<InvitePerson>,
    val rest: List<InvitePerson>,
) {
    /**
     * True only when both lists are empty.
     */
    val isEmpty: Boolean get() = recent.isEmpty() && rest.isEmpty()
}
