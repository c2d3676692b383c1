/*
 * Builds the feed screen's ReportViewModel from the dependency graph, handing
 * SavedStateHolder.with a SavedStateHandle made from the creation extras together with the
 * provider call.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

/**
 * A missing provider throws IllegalStateException naming the class and the required constructor
 * form.
 */
internal val FeedReportViewModelInitializer: CreationExtras.() -> ViewModel = {
    val provider = Xion.graph.viewModels()[ReportViewModel::class.java] ?: error(
        "${ReportViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`"
    )
    SavedStateHolder.with(createSavedStateHandle(), { provider.get() as ReportViewModel })
}
