/*
 * Creates ReportViewModel from CreationExtras by finding its provider by class in the graph's
 * view-model map, then calling that provider inside SavedStateHolder.with with a SavedStateHandle
 * built from the extras.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

/** Фабрика [ReportViewModel] из мультимапа вью-моделей графа. */
internal object ReportViewModelCreator : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        val multimap = Xion.graph.viewModels()
        // If the map has no entry for the class, this throws IllegalStateException with the class
        // name, and no instance is made.
        val provider =
            checkNotNull(multimap[ReportViewModel::class.java]) {
                "${ReportViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`"
            }
        return SavedStateHolder.with(
            extras.createSavedStateHandle(),
        ) {
            provider.get() as ReportViewModel
        }
    }
}
