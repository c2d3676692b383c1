/*
 * Draws one lazy-list row by index. It casts the item at that index to InvitePerson and renders
 * PersonRow with the current call state and the justInvited value.
 */
package ru.garsario.garsario.feature.calls.screen.invite

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.garsario.garsario.core.calls.engine.CallEngineState

private class InviteListItem(
    private val items: List<Any>,
    private val vm: InviteViewModel,
    private val callDelegate: State<CallEngineState>,
    private val uiDelegate: State<InviteViewModel.Ui>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws ClassCastException if the item at this index is not an InvitePerson.
        val p = items[index] as InvitePerson
        // Reading both State values here makes the row recompose when they change. Remembering
        // InviteAction per view model keeps the callback instance stable.
        PersonRow(
            person = p,
            state = callDelegate.value,
            justInvited = uiDelegate.value.justInvited,
            onInvite = remember(vm) { InviteAction(vm) }
        )
    }
}
