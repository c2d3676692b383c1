/*
 * Creates ReportViewModel from CreationExtras: takes its entry from the Xion graph's viewModels
 * map, fails with error if absent, and calls get() inside SavedStateHolder.with with a
 * SavedStateHandle made from the extras.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

object ReportViewModelCreator : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        val p = Xion.graph.viewModels()[ReportViewModel::class.java]
            ?: error("${ReportViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        return SavedStateHolder.with(extras.createSavedStateHandle()) { p.get() as ReportViewModel }
    }
}
