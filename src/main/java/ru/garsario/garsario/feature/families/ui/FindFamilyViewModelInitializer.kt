/*
 * Creates FindFamilyViewModel through a dependency graph: finds its provider in
 * Xion.graph.viewModels() by class and builds the instance inside SavedStateHolder.with, which
 * receives a SavedStateHandle made from these creation extras.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

object FindFamilyViewModelInitializer : Function1<CreationExtras, ViewModel> {
    override fun invoke(extras: CreationExtras): ViewModel {
        val provider = Xion.graph.viewModels()[FindFamilyViewModel::class.java]
            ?: throw IllegalStateException("${FindFamilyViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        return SavedStateHolder.with(extras.createSavedStateHandle()) {
            // The cast throws if the provider returns an object of another type.
            provider.get() as FindFamilyViewModel
        }
    }
}
