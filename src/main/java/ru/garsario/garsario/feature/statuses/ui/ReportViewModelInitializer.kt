/*
 * Creates the ReportViewModel from CreationExtras: it looks up the class's Provider in
 * Xion.graph.viewModels(), and error() throws IllegalStateException if none is registered.
 * Otherwise it returns SavedStateHolder.with, given a SavedStateHandle built from the extras and a
 * ReportViewModelSupplier over that provider.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

import javax.inject.Provider

import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

internal object ReportViewModelInitializer : (CreationExtras) -> ViewModel {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(extras: CreationExtras): ViewModel {
        val provider = (Xion.graph.viewModels()[ReportViewModel::class.java] as Provider<Any>?)
            ?: error(
                "${ReportViewModel::class.java.name} нет в графе: класс должен быть " +
                    "`@Inject constructor(...) : ViewModel()`",
            )
        return SavedStateHolder.with(
            extras.createSavedStateHandle(),
            ReportViewModelSupplier(provider as Provider<*>),
        )
    }
}
