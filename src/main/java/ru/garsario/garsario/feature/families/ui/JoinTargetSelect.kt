/*
 * Selection handler that writes the family's id into joinTargetId, so composables reading that
 * state recompose.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.families.data.Family

internal class JoinTargetSelect(private val f: Family, private val joinTargetId: MutableState<String?>) : Function0<Unit> {
    override fun invoke() {
        joinTargetId.value = f.id
    }
}
