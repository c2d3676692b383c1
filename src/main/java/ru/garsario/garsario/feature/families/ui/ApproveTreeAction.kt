/*
 * Binds one tree change request to the view model as a no-argument callback that approves it
 * through decideTree(r, true).
 */
package ru.garsario.garsario.feature.families.ui

import ru.garsario.garsario.feature.tree.formal.data.TreeChangeRequest

internal class ApproveTreeAction(
    private val vm: FamilyModerationViewModel,
    private val r: TreeChangeRequest,
) : () -> Unit {
    override fun invoke() { vm.decideTree(r, true) }
}
