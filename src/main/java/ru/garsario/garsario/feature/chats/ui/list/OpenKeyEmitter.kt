/*
 * Marks this row as the single open row in the shared SwipeRows whenever it settles on StartOpen
 * or EndOpen. Any other anchor leaves openKey untouched.
 */
package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.coroutines.flow.FlowCollector

/** Эмиттер открытия строки (StartOpen/EndOpen → rows.openKey = key). */
internal class OpenKeyEmitter(
    private val rows: SwipeRows,
    private val key: Any,
) : FlowCollector<RowAnchor> {

    override suspend fun emit(value: RowAnchor) {
        when (value) {
            RowAnchor.StartOpen, RowAnchor.EndOpen -> {
                rows.openKey = key
            }

            else -> {}
        }
    }
}
