/*
 * Adapts an untyped Provider into a () -> ViewModel; each call runs get() and casts the result to
 * ReportViewModel.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel

import javax.inject.Provider

import ru.garsario.garsario.feature.safety.ui.ReportViewModel

internal class ReportViewModelSupplier(
    private val provider: Provider<*>,
) : () -> ViewModel {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): ViewModel =
        (provider.get() as ReportViewModel)
}
