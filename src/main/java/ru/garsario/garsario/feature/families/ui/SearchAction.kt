/*
 * Search handler: clears focus first, then passes the query's value as it stands at call time to
 * vm.search.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class SearchAction(private val focusManager: FocusManager, private val vm: FindFamilyViewModel, private val query: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        focusManager.clearFocus()
        vm.search(query.value)
    }
}
