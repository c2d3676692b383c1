/*
 * Adapts a chat pick into a no-argument click callback that calls onPick with chat c.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatSummary

internal class ForwardPickAction(
    private val onPick: (ChatSummary) -> Unit,
    private val c: ChatSummary
) : Function0<Unit> {
    override fun invoke() { onPick(c) }
}
