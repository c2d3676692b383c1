/*
 * Builds a RelativesTreeViewModel from CreationExtras. It takes the provider for that class from
 * Xion.graph, failing with an error if none exists. Then it calls the provider inside
 * SavedStateHolder.with, using a SavedStateHandle created from the extras.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

internal val RelativesTreeViewModelInitializer: CreationExtras.() -> RelativesTreeViewModel = {
    val provider = Xion.graph.viewModels()[RelativesTreeViewModel::class.java]
        ?: error("${RelativesTreeViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
    SavedStateHolder.with(createSavedStateHandle()) { provider.get() as RelativesTreeViewModel }
}
