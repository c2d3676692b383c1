/*
 * Creates the FeedViewModel from the dependency graph, passing SavedStateHolder.with a
 * SavedStateHandle built from the creation extras along with the provider call.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/**
 * Throws IllegalStateException when the graph has no FeedViewModel provider.
 */
internal val FeedViewModelInitializer: CreationExtras.() -> ViewModel = {
    val provider = Xion.graph.viewModels()[FeedViewModel::class.java] ?: error(
        "${FeedViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`"
    )
    SavedStateHolder.with(createSavedStateHandle(), { provider.get() as FeedViewModel })
}
