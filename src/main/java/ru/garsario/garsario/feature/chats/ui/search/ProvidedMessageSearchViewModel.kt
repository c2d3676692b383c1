/*
 * Adapts a graph provider into a ViewModel factory; each call casts provider.get() to
 * MessageSearchViewModel, throwing ClassCastException on any other type.
 */
package ru.garsario.garsario.feature.chats.ui.search

import androidx.lifecycle.ViewModel
import javax.inject.Provider

/**
 * Достаёт [MessageSearchViewModel] из провайдера графа.
 */
internal class ProvidedMessageSearchViewModel(
    private val provider: Provider<*>,
) : () -> ViewModel {
    override fun invoke(): ViewModel = provider.get() as MessageSearchViewModel
}
