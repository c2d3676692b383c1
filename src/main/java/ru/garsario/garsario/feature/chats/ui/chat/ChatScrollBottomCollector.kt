/*
 * Resets the new-message counter to zero whenever the observed flag reports true; false values
 * leave it untouched.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/** Обнуляет счётчик при достижении самого низа. */
internal class ChatScrollBottomCollector(
    private val newCount: MutableIntState,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) newCount.intValue = 0
    }
}
