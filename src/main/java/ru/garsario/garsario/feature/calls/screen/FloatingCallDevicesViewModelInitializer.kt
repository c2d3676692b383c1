/*
 * Creates FloatingCallDevicesViewModel from the factory's creation extras: it looks up the class's
 * provider in the Xion graph and calls it inside SavedStateHolder.with, passing the
 * SavedStateHandle built from the extras.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

object FloatingCallDevicesViewModelInitializer : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // If the graph has no provider for the class, error() throws IllegalStateException naming
        // it.
        val provider = Xion.graph.viewModels()[FloatingCallDevicesViewModel::class.java]
            ?: error("${FloatingCallDevicesViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        return SavedStateHolder.with(extras.createSavedStateHandle()) { provider.get() as FloatingCallDevicesViewModel }
    }
}
