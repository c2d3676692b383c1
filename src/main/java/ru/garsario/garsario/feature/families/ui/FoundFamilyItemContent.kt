/*
 * Renders one row of a lazy list of found families. It takes the family at the given index, reads
 * that family's join state and sending flag from the shared UI state, and draws FoundFamilyCard. A
 * selection handler that writes the family id into joinTargetId is stored in the composer's
 * remembered slot. It is reused across recompositions until joinTargetId or the family instance
 * changes. When neither scope nor index reports a change, the whole body is skipped.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.FunctionKeyMeta
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.garsario.garsario.feature.families.data.Family

class FoundFamilyItemContent(private val items: List<Family>, private val joinTargetId: MutableState<String?>, private val stateDelegate: State<FindFamilyViewModel.UiState>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @FunctionKeyMeta(key = 802480018, startOffset = 8824, endOffset = 8862)
    override fun invoke(
        scope: LazyItemScope,
        it: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty: Int = changed
        // When neither bit of mask 6 says anything about scope, asks the composer and records 4
        // for changed or 2 for unchanged; the index check below does the same with 32 or 16.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(it)) 32 else 16
        }
        // Runs unless dirty masked by 147 equals 146: scope unchanged (2), index unchanged (16)
        // and bit 128 set in changed give 2+16+128 = 146 and the group is skipped; a changed index
        // gives 32 instead, 2+32+128 masked is 130, and the body runs.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val f: Family = items.get(it)
            val itemChanged = 0xe and dirty
            composer.startReplaceGroup(335207873)
            sourceInformation(composer, "CN(f)*125@5718L23,121@5476L292:FindFamilyScreen.kt#49ffq1")
            // Families with no entry in joinStates count as CanJoin; reading stateDelegate.value
            // inside composition makes this row recompose when the UI state changes.
            val join = stateDelegate.value.joinStates[f.id] ?: JoinState.CanJoin
            // True only for the family whose id equals the current sendingId.
            val sending = stateDelegate.value.sendingId == f.id
            // Обработчик выбора пересоздаётся только при смене состояния цели или семьи
            sourceInformationMarkerStart(composer, 980651957, "CC(remember):FindFamilyScreen.kt#9igjgp")
            // The non-short-circuit or makes composer.changed run on every pass, so its slot is
            // read in the same order each time; itemChanged keeps only bits of 0xe, so its 0x70
            // and 0x30 parts are 0, 0x30 > 32 holds, and the test comes down to
            // changedInstance(f).
            val selectInvalid = composer.changed(joinTargetId) or
                ((((itemChanged and 0x70) xor 0x30) > 32 && composer.changedInstance(f)) || (itemChanged and 0x30) == 32)
            val rememberedSelect = composer.rememberedValue()
            @Suppress("UNCHECKED_CAST")
            val onSelect: Function0<Unit> = if (!selectInvalid && rememberedSelect !== Composer.Empty) {
                rememberedSelect as Function0<Unit>
            } else {
                val created = JoinTargetSelect(f, joinTargetId)
                composer.updateRememberedValue(created)
                created
            }
            sourceInformationMarkerEnd(composer)
            FoundFamilyCard(item = f, join = join, sending = sending, onSelect = onSelect, composer, Family.`$stable` or (0xe and (itemChanged shr 3)))
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so this group's previous output is kept as it is.
            composer.skipToGroupEnd()
        }
    }
}
