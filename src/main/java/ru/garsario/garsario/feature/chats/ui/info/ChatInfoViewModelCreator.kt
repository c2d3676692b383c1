/*
 * Builds the chat-info view model by taking its factory from an untyped provider and passing it to
 * a callback that does the construction.
 */
package ru.garsario.garsario.feature.chats.ui.info

import androidx.lifecycle.ViewModel
import javax.inject.Provider

/**
 * Создаёт [ChatInfoViewModel]: берёт фабрику из [provider] и передаёт её в [creationCallback].
 */
class ChatInfoViewModelCreator(
    private val creationCallback: (ru.garsario.garsario.feature.chats.ui.info.ChatInfoViewModel.Factory)
        -> ru.garsario.garsario.feature.chats.ui.info.ChatInfoViewModel,
    private val provider: Provider<*>,
) : () -> ViewModel {
    override fun invoke(): ViewModel {
        // The unchecked provider makes this cast throw ClassCastException if it yields anything
        // other than the factory.
        val factory = provider.get() as ru.garsario.garsario.feature.chats.ui.info.ChatInfoViewModel.Factory
        return creationCallback(factory)
    }
}
