/*
 * Creates the StatusesViewModel from CreationExtras: its Provider must be in
 * Xion.graph.viewModels(), or error() throws IllegalStateException naming the class. Otherwise
 * SavedStateHolder.with receives a SavedStateHandle from the extras plus a
 * StatusesViewModelSupplier.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

import javax.inject.Provider

import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

internal object StatusesViewModelInitializer : (CreationExtras) -> ViewModel {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(extras: CreationExtras): ViewModel {
        val provider = (Xion.graph.viewModels()[StatusesViewModel::class.java] as Provider<Any>?)
            ?: error(
                "${StatusesViewModel::class.java.name} нет в графе: класс должен быть " +
                    "`@Inject constructor(...) : ViewModel()`",
            )
        return SavedStateHolder.with(
            extras.createSavedStateHandle(),
            StatusesViewModelSupplier(provider as Provider<*>),
        )
    }
}
