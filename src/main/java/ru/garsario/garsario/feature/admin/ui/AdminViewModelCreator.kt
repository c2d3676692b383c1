/*
 * Builds AdminViewModel from creation extras. It looks up the provider in the Xion graph's
 * view-model map and fails with an error if the provider is absent. It then calls the provider
 * inside SavedStateHolder.with, passing a SavedStateHandle made from the extras.
 */
package ru.garsario.garsario.feature.admin.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import javax.inject.Provider
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

object AdminViewModelCreator : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        val provider: Provider<ViewModel> = Xion.graph
            .viewModels()[AdminViewModel::class.java]
            ?: error("${AdminViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        return SavedStateHolder.with(extras.createSavedStateHandle()) {
            provider.get() as AdminViewModel
        }
    }
}
