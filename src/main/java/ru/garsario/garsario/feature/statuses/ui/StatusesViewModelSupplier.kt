/*
 * Turns the untyped Provider into a () -> ViewModel, casting each get() result to
 * StatusesViewModel.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel

import javax.inject.Provider

internal class StatusesViewModelSupplier(
    private val provider: Provider<*>,
) : () -> ViewModel {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): ViewModel =
        (provider.get() as StatusesViewModel)
}
