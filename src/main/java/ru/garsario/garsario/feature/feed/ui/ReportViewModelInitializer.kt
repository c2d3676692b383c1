/*
 * Supplies ReportViewModel instances to a CreationExtras-based factory. It looks up the provider
 * in the Xion graph's view-model map, keyed by the class. It then passes a SavedStateHandle built
 * from the extras and a ReportViewModelProvider to SavedStateHolder.with.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

// Находит провайдер ReportViewModel в графе Xion и создаёт VM со SavedStateHandle из extras.
internal object ReportViewModelInitializer : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // When the class has no map entry, error() throws IllegalStateException before any handle
        // is created.
        val provider = Xion.graph.viewModels()[ReportViewModel::class.java]
            ?: error("${ReportViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        return SavedStateHolder.with(extras.createSavedStateHandle(), ReportViewModelProvider(provider))
    }
}
