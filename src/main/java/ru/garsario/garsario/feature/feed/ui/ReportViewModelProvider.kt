/*
 * Adapts an untyped javax.inject Provider into a ViewModel factory function.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.lifecycle.ViewModel
import javax.inject.Provider
import ru.garsario.garsario.feature.safety.ui.ReportViewModel

@Suppress("UNCHECKED_CAST")
internal class ReportViewModelProvider(private val provider: Provider<*>) : () -> ViewModel {
    /**
     * Casting get() to ReportViewModel throws ClassCastException for any other type.
     */
    override fun invoke(): ViewModel = provider.get() as ReportViewModel
}
