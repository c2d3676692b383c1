package ru.garsario.garsario.feature.calls.screen.invite

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import ru.garsario.garsario.core.calls.engine.CallEngineState

/**
 * Lazy-column item slot renderer: emits one [PersonRow] for the person at [index]. Captures
 * `items`, `vm`, and the two collected state delegates.
 */
class InviteItemContent(
    private val items: List<InvitePerson>,
    private val vm: InviteViewModel,
    private val callDelegate: State<CallEngineState>,
    private val uiDelegate: State<InviteViewModel.Ui>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val person = items[index]
        // Reading both state values here ties each row's recomposition to changes in the call
        // state and the just-invited state.
        val state = callDelegate.value
        val justInvited = uiDelegate.value.justInvited
        // Keyed on vm so the bound reference stays the same across recompositions unless the view
        // model changes.
        val onInvite = remember(vm) { vm::invite }
        PersonRow(person, state, justInvited, onInvite)
    }
}
