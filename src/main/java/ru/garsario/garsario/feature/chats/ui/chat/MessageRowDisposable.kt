package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.DisposableEffectResult

/** Уборщик регистрации текущего ряда в якорном листе контекстного меню на уход с экрана. */
class MessageRowDisposable(
    private val actions: BubbleActions,
    private val row: ChatRow.Message,
) : DisposableEffectResult {
    /**
     * Null clears this row's anchor on leaving composition, so the menu holds no gone row.
     */
    override fun dispose() {
        actions.onContextAnchor(row.message, null)
    }
}
