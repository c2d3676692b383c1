/*
 * Supplies the viewModel initializer for AdminReportsScreen. It looks up the AdminReportsViewModel
 * provider in the Xion graph and obtains the instance inside SavedStateHolder.with, using a
 * SavedStateHandle made from the given extras.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/**
 * Берёт [AdminReportsViewModel] из графа Xion и создаёт его с [androidx.lifecycle.SavedStateHandle] из [CreationExtras].
 */
internal object AdminReportsViewModelCreator : (CreationExtras) -> AdminReportsViewModel {
    override fun invoke(extras: CreationExtras): AdminReportsViewModel {
        // Lookup is by class. A missing entry fails immediately with error, naming the class.
        val provider = Xion.graph.viewModels()[AdminReportsViewModel::class.java]
            ?: error("${AdminReportsViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        // provider.get() runs inside this block, with the handle created from these extras.
        return SavedStateHolder.with(extras.createSavedStateHandle()) {
            provider.get() as AdminReportsViewModel
        }
    }
}
