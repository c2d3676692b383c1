/*
 * Each invocation repeats the graph lookup and creates a new factory and handle, so nothing is
 * cached between view model creations.
 */
package ru.garsario.garsario.feature.voting.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/**
 * Initializer для `viewModel { CreatePollViewModel }`: берёт провайдер
 * CreatePollViewModel из `Xion.graph.viewModels()` и создаёт VM через
 * SavedStateHolder с SavedStateHandle из creationExtras.
 */
internal object CreatePollViewModelInitializer : (CreationExtras) -> ViewModel {
    override fun invoke(creationExtras: CreationExtras): ViewModel {
        val factoryMap = Xion.graph.viewModels()
        // A missing map entry stops creation at once with IllegalStateException, whose message
        // names the class.
        val provider =
            factoryMap[CreatePollViewModel::class.java]
                ?: error("${CreatePollViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        // The factory casts whatever the provider returns, so an entry of the wrong type fails
        // with ClassCastException only when the view model is built.
        val factory = CreatePollViewModelFactory(provider)
        // createSavedStateHandle throws unless the extras carry the saved-state registry owner,
        // view model store owner and view model key.
        val handle = creationExtras.createSavedStateHandle()
        return SavedStateHolder.with(handle, factory)
    }
}
