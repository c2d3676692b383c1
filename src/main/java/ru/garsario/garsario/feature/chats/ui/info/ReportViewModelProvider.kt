/*
 * Adapts an untyped provider into a function that returns a view model.
 */
package ru.garsario.garsario.feature.chats.ui.info

import androidx.lifecycle.ViewModel
import javax.inject.Provider
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

/**
 * Достаёт [ReportViewModel] из [provider].
 */
class ReportViewModelProvider(private val provider: Provider<*>) : () -> ViewModel {
    /**
     * The cast throws if the provider yields anything other than ReportViewModel.
     */
    override fun invoke(): ViewModel = provider.get() as ReportViewModel
}
