/*
 * Binds one join request to the view model as a no-argument callback that rejects it through
 * decideJoin(r, false).
 */
package ru.garsario.garsario.feature.families.ui

import ru.garsario.garsario.feature.families.data.JoinRequest

internal class RejectJoinAction(
    private val vm: FamilyModerationViewModel,
    private val r: JoinRequest,
) : () -> Unit {
    override fun invoke() { vm.decideJoin(r, false) }
}
