/*
 * Renders one row of a lazy list of tree change requests. It takes the request at the index and,
 * from a UiState snapshot held by this instance, reads the family tree and whether the request id
 * is in the busy set. It then draws TreeRequestCard with approve and reject handlers. Each handler
 * calls the matching FamilyModerationViewModel method with the request. Each has its own
 * remembered slot and is rebuilt only when the view model or request instance changes. The body is
 * skipped when neither scope nor index reports a change.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.FunctionKeyMeta
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.TreeChangeRequest

class TreeRequestItemContent(private val items: List<TreeChangeRequest>, private val state: FamilyModerationViewModel.UiState, private val vm: FamilyModerationViewModel) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @FunctionKeyMeta(key = 802480018, startOffset = 8824, endOffset = 8862)
    override fun invoke(
        scope: LazyItemScope,
        it: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty: Int = changed
        // Asks the composer only when the caller gave no scope information, recording 4 for
        // changed or 2 for unchanged; the index gets 32 or 16 the same way.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(it)) 32 else 16
        }
        // With scope and index both unchanged and bit 128 set, dirty masked by 147 is 146 and the
        // body is skipped.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val r: TreeChangeRequest = items.get(it)
            val itemChanged = 0xe and dirty
            composer.startReplaceGroup(1466621715)
            sourceInformation(composer, "CN(r)*151@6674L36,152@6751L37,147@6472L343:FamilyModerationScreen.kt#49ffq1")
            // state is a plain value fixed when this object was built, not a State, so the row
            // reads that snapshot.
            val tree = state.familyTree
            // The card is marked busy only while this request's id is in the busy set.
            val busy = state.busy.contains(r.id)
            // Обработчики запоминаются и пересоздаются только при смене vm или заявки
            sourceInformationMarkerStart(composer, -1892346115, "CC(remember):FamilyModerationScreen.kt#9igjgp")
            // Both sides of or are evaluated, so the change slots for vm and r are read in the
            // same order on every pass; because itemChanged has no bits in 0x70 or 0x30, the item
            // terms reduce to changedInstance(r).
            val approveInvalid = composer.changedInstance(vm) or
                ((((itemChanged and 0x70) xor 0x30) > 32 && composer.changedInstance(r)) || (itemChanged and 0x30) == 32)
            val rememberedApprove = composer.rememberedValue()
            @Suppress("UNCHECKED_CAST")
            val onApprove: () -> Unit = if (!approveInvalid && rememberedApprove !== Composer.Empty) {
                rememberedApprove as () -> Unit
            } else {
                val created: () -> Unit = { vm.approve(r) }
                composer.updateRememberedValue(created)
                created
            }
            sourceInformationMarkerEnd(composer)
            // Remembered slots are read by position, so this reject block must run after the
            // approve block on every pass.
            sourceInformationMarkerStart(composer, -1892343650, "CC(remember):FamilyModerationScreen.kt#9igjgp")
            val rejectInvalid = composer.changedInstance(vm) or
                ((((itemChanged and 0x70) xor 0x30) > 32 && composer.changedInstance(r)) || (itemChanged and 0x30) == 32)
            val rememberedReject = composer.rememberedValue()
            @Suppress("UNCHECKED_CAST")
            val onReject: () -> Unit = if (!rejectInvalid && rememberedReject !== Composer.Empty) {
                rememberedReject as () -> Unit
            } else {
                val created: () -> Unit = { vm.reject(r) }
                composer.updateRememberedValue(created)
                created
            }
            sourceInformationMarkerEnd(composer)
            // The last argument joins TreeChangeRequest's stability flag with FamilyTree's,
            // shifted left by 3 for the tree argument.
            TreeRequestCard(r = r, tree = tree, busy = busy, onApprove = onApprove, onReject = onReject, composer, TreeChangeRequest.`$stable` or (0xe and (itemChanged shr 3)) or (FamilyTree.`$stable` shl 3))
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the previously drawn card is kept.
            composer.skipToGroupEnd()
        }
    }
}
