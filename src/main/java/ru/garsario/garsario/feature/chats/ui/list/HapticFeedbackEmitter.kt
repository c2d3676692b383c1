/*
 * Plays one haptic effect for each Boolean collected: a strong long-press pulse for true, a light
 * text-handle-move tick for false.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.flow.FlowCollector

/**
 * Haptic per-row: LongPress (сильный) при true, TextHandleMove (слабый тик) при false.
 */
internal class HapticFeedbackEmitter(
    private val haptic: HapticFeedback,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        haptic.performHapticFeedback(
            if (value) HapticFeedbackType.LongPress else HapticFeedbackType.TextHandleMove
        )
    }
}
