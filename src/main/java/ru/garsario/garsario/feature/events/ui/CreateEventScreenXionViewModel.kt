/*
 * Acts as a view-model factory function: it builds CreateEventViewModel from the Xion graph, with
 * a SavedStateHandle made from the creation extras.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/**
 * Сборка [CreateEventViewModel] из графа [Xion] с
 * [androidx.lifecycle.SavedStateHandle], созданным из [CreationExtras].
 */
internal object CreateEventScreenXionViewModel : (CreationExtras) -> ViewModel {

    override fun invoke(extras: CreationExtras): ViewModel {
        // Looks the provider up by class key, and fails at once with a message naming the class if
        // the graph lacks it.
        val provider = Xion.graph.viewModels()[CreateEventViewModel::class.java]
            ?: error(
                "${CreateEventViewModel::class.java.name} нет в графе: класс должен быть " +
                    "`@Inject constructor(...) : ViewModel()`",
            )
        // The instance is obtained inside SavedStateHolder.with for the new handle, then cast
        // back.
        return SavedStateHolder.with(extras.createSavedStateHandle()) {
            provider.get() as CreateEventViewModel
        }
    }
}
