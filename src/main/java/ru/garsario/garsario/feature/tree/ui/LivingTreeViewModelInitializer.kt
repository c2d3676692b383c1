/*
 * Creates a LivingTreeViewModel from the Xion graph's provider map and passes a SavedStateHandle,
 * built from the creation extras, along with a supplier that wraps that provider to
 * SavedStateHolder.with.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

object LivingTreeViewModelInitializer : (CreationExtras) -> ViewModel {
    override fun invoke(viewModelExtras: CreationExtras): ViewModel {
        // The lookup is keyed by the class; a null result throws here.
        val provider = Xion.graph.viewModels()[LivingTreeViewModel::class.java]
            ?: throw IllegalStateException(
                "${LivingTreeViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`",
            )
        // createSavedStateHandle throws unless the extras carry both the saved-state registry
        // owner and the ViewModel store owner.
        return SavedStateHolder.with(
            viewModelExtras.createSavedStateHandle(), LivingTreeViewModelSupplier(provider),
        )
    }
}
