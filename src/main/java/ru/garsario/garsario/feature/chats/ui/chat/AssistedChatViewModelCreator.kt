/*
 * Builds a ChatViewModel from CreationExtras by taking its assisted Factory from the Xion graph
 * and handing it to the caller's callback, which supplies the assisted arguments. Creation runs
 * inside SavedStateHolder.with, given a SavedStateHandle made from the extras.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/** Фабрика с ассистированными аргументами. Читает `Factory` из графа — **без** рефлексии. */
class AssistedChatViewModelCreator(private val creationCallback: (ChatViewModel.Factory) -> ChatViewModel) :
    (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // A Factory missing from the assistedFactories map stops creation with error rather than
        // returning a null view model.
        val factory = Xion.graph.assistedFactories()[ChatViewModel.Factory::class.java]
            ?: error("${ChatViewModel.Factory::class.java.name} нет в графе: фабрика должна быть `@AssistedFactory`")
        return SavedStateHolder.with(extras.createSavedStateHandle()) {
            creationCallback(factory.get() as ChatViewModel.Factory)
        }
    }
}
