package ru.garsario.garsario.feature.profile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

/** Фабрика ReportViewModel из графа Xion с SavedStateHandle из extras. */
private val ReportViewModelInitializer: (CreationExtras) -> ViewModel = {
    val provider = checkNotNull(Xion.graph.viewModels()[ReportViewModel::class.java]) {
        "${ReportViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`"
    }
    SavedStateHolder.with(it.createSavedStateHandle()) { provider.get() as ReportViewModel }
}
