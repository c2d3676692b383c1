/*
 * Supplies CommentsViewModel instances to a CreationExtras-based factory. It fetches the
 * registered provider from the Xion graph and fails fast when none exists. On success it hands a
 * SavedStateHandle from the extras, plus a CommentsViewModelProvider wrapper, to
 * SavedStateHolder.with.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

// Находит провайдер CommentsViewModel в графе Xion и создаёт VM со SavedStateHandle из extras.
internal object CommentsViewModelInitializer : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // A null lookup throws IllegalStateException through error().
        val provider = Xion.graph.viewModels()[CommentsViewModel::class.java]
            ?: error("${CommentsViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        return SavedStateHolder.with(extras.createSavedStateHandle(), CommentsViewModelProvider(provider))
    }
}
