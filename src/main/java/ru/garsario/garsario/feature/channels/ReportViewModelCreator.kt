/*
 * Builds a ReportViewModel from creation extras. It looks up the provider registered for this
 * class in the Xion graph, then gives SavedStateHolder.with a saved-state handle and a factory
 * over that provider.
 */
package ru.garsario.garsario.feature.channels

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

object ReportViewModelCreator : (CreationExtras) -> ReportViewModel {
    override fun invoke(extras: CreationExtras): ReportViewModel {
        // If the graph lacks this class, error stops creation with a message naming it.
        val provider = Xion.graph.viewModels()[ReportViewModel::class.java]
            ?: error("${ReportViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        return SavedStateHolder.with(extras.createSavedStateHandle(), ReportViewModelFactory(provider))
    }
}
