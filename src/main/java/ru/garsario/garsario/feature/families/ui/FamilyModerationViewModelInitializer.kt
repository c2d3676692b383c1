/*
 * Builds FamilyModerationViewModel from CreationExtras. It looks up the class's provider in the
 * map from Xion.graph.viewModels(), then passes a SavedStateHandle created from the extras and the
 * wrapped provider to SavedStateHolder.with, and returns that result.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/**
 * Граф-based инициализатор ViewModel: берёт провайдер [FamilyModerationViewModel] из графа [Xion]
 * и создаёт ViewModel с `SavedStateHandle` через [SavedStateHolder].
 */
object FamilyModerationViewModelInitializer : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // If the class has no entry in the map, error throws IllegalStateException with the class
        // name instead of returning null.
        val provider = Xion.graph.viewModels()[FamilyModerationViewModel::class.java]
            ?: error(
                "${FamilyModerationViewModel::class.java.name} нет в графе: класс должен быть " +
                    "`@Inject constructor(...) : ViewModel()`",
            )
        return SavedStateHolder.with(
            extras.createSavedStateHandle(),
            FamilyModerationViewModelProvider(provider),
        )
    }
}
