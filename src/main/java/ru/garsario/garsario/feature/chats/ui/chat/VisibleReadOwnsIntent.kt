/*
 * Binds a view model, revision and tail into a no-argument predicate that calls current.
 */
package ru.garsario.garsario.feature.chats.ui.chat

internal class VisibleReadOwnsIntent(
    private val viewModel: ChatViewModel,
    private val revision: Long,
    private val tail: String,
) : () -> Boolean {
    override fun invoke(): Boolean =
        current(viewModel, revision, tail)
}
