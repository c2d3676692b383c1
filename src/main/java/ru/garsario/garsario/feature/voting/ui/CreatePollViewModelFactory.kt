package ru.garsario.garsario.feature.voting.ui

import androidx.lifecycle.ViewModel
import javax.inject.Provider

// Достаёт CreatePollViewModel из провайдера графа; null от провайдера даёт NPE при приведении.
internal class CreatePollViewModelFactory(
    private val provider: Provider<*>,
) : () -> ViewModel {
    /**
     * A provider bound to a different class fails here with ClassCastException, not at map lookup.
     */
    override fun invoke(): ViewModel = provider.get() as CreatePollViewModel
}
