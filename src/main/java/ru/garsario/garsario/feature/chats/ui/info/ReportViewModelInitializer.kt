/*
 * Creates the report view model by looking up its provider in the graph's view-model map, then
 * running construction through SavedStateHolder.with with a handle built from the creation extras.
 */
package ru.garsario.garsario.feature.chats.ui.info

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

/**
 * Инициализатор [ReportViewModel]: провайдер берётся из `viewModels()`-мапы графа [Xion],
 * создание идёт внутри [SavedStateHolder.with] с [androidx.lifecycle.SavedStateHandle] из [CreationExtras].
 */
object ReportViewModelInitializer : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // The lookup is keyed by class. A missing entry fails at once through error rather than
        // passing null on.
        val provider = Xion.graph.viewModels()[ReportViewModel::class.java]
            ?: error("${ReportViewModel::class.java.name} нет в графе: класс должен быть " +
                "`@Inject constructor(...) : ViewModel()`")
        // The handle is made from extras before the provider runs. The provider call itself is
        // deferred inside the wrapper handed to with.
        return SavedStateHolder.with(extras.createSavedStateHandle(), ReportViewModelProvider(provider))
    }
}
