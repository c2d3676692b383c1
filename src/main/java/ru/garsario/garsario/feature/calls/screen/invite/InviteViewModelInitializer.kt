/*
 * Builds InviteViewModel from CreationExtras. It finds the provider in the Xion graph's view-model
 * map, then passes a SavedStateHandle made from the extras and an InviteViewModelProvider to
 * SavedStateHolder.with.
 */
package ru.garsario.garsario.feature.calls.screen.invite

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

private object InviteViewModelInitializer : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // If the class has no entry in the map, error throws IllegalStateException at creation
        // time.
        val provider = Xion.graph.viewModels()[InviteViewModel::class.java]
            ?: error(
                "${InviteViewModel::class.java.name} нет в графе: класс должен быть " +
                    "`@Inject constructor(...) : ViewModel()`",
            )
        return SavedStateHolder.with(
            extras.createSavedStateHandle(),
            InviteViewModelProvider(provider),
        )
    }
}
