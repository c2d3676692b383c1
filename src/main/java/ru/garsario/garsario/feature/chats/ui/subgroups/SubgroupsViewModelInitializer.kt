/*
 * Creates the subgroups ViewModel from CreationExtras: it finds the ViewModel's provider in the
 * Xion graph, then passes it to SavedStateHolder.with along with a SavedStateHandle built from the
 * extras.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

object SubgroupsViewModelInitializer : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // If the graph has no entry for the class, this throws an IllegalStateException that names
        // the class.
        val provider = Xion.graph.viewModels()[SubgroupsViewModel::class.java]
            ?: error(SubgroupsViewModel::class.java.name + " нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        return SavedStateHolder.with(extras.createSavedStateHandle(), SubgroupsViewModelProvider(provider))
    }
}
