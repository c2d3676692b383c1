/*
 * Collects anchor changes of one swipeable row. When the row settles on a full-swipe anchor, it
 * may fire the first button on that side. It then clears the shared open key if this row held it,
 * and animates the row back to Closed. Every other anchor returns early and changes nothing.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/** Эмиттер full-swipe (StartFull/EndFull → вызвать первый action, сбросить openKey этой строки,
 *  вернуть строку в Closed). */
internal class AnchorCloseEmitter(
    private val rows: SwipeRows,
    private val key: Any,
    private val state: AnchoredDraggableState<RowAnchor>,
    private val startNow: State<List<SwipeButton>>,
    private val enabledNow: State<Boolean>,
    private val fullStartNow: State<Boolean>,
    private val endNow: State<List<SwipeButton>>,
    private val fullEndNow: State<Boolean>,
) : FlowCollector<RowAnchor> {

    override suspend fun emit(value: RowAnchor) {
        when (value) {
            RowAnchor.StartFull -> {
                // The State values are read when the anchor is emitted, so the current buttons and
                // flags apply. An empty list, a disabled row, full-swipe turned off or an
                // explicitOnly button skips the action, but the row still closes.
                startNow.value.firstOrNull()
                    ?.takeIf { enabledNow.value && fullStartNow.value && !it.explicitOnly }
                    ?.onClick?.invoke()
            }

            RowAnchor.EndFull -> {
                endNow.value.firstOrNull()
                    ?.takeIf { enabledNow.value && fullEndNow.value && !it.explicitOnly }
                    ?.onClick?.invoke()
            }

            else -> return
        }
        // Only this row's own key is cleared, so a different row recorded as open stays open.
        if (rows.openKey == key) rows.openKey = null
        state.animateTo(RowAnchor.Closed, tween(260))
    }
}
