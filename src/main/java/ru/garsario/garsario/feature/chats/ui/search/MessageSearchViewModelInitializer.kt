package ru.garsario.garsario.feature.chats.ui.search

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/**
 * Создаёт [MessageSearchViewModel] из графа [Xion]: берёт провайдер из `viewModels()`
 * и вызывает его внутри [SavedStateHolder.with] с `SavedStateHandle` из [CreationExtras].
 */
internal inline val MessageSearchViewModelInitializer: CreationExtras.() -> ViewModel
    get() = {
        val provider = Xion.graph.viewModels()[MessageSearchViewModel::class.java]
            ?: error(
                MessageSearchViewModel::class.java.name +
                    " нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`"
            )
        SavedStateHolder.with(
            createSavedStateHandle(),
            ProvidedMessageSearchViewModel(provider),
        )
    }
