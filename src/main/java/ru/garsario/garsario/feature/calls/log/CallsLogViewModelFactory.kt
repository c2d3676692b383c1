/*
 * Builds a CallsLogViewModel from the provider map in Xion's graph. It fails fast with a message
 * when no provider is registered for the class.
 */
package ru.garsario.garsario.feature.calls.log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

private object CallsLogViewModelFactory : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        val provider = Xion.graph.viewModels()[CallsLogViewModel::class.java]
            ?: error("${CallsLogViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        // The provider runs inside SavedStateHolder.with, with a SavedStateHandle made from the
        // extras. The cast assumes the provider returns a CallsLogViewModel.
        return SavedStateHolder.with(extras.createSavedStateHandle()) { provider.get() as CallsLogViewModel }
    }
}
