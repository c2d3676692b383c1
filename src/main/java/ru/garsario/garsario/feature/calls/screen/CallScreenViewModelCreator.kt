package ru.garsario.garsario.feature.calls.screen

import javax.inject.Provider

/**
 * Ручная assisted-инъекция: берёт готовый [CallScreenViewModel.Factory] из провайдера
 * и строит с ним вью-модель через creationCallback.
 */
class CallScreenViewModelCreator(
    private val provider: Provider<CallScreenViewModel.Factory>,
    private val creationCallback: (CallScreenViewModel.Factory) -> CallScreenViewModel,
) : () -> CallScreenViewModel {
    /**
     * The factory comes from the provider on every invocation, not once at construction.
     */
    override fun invoke(): CallScreenViewModel = creationCallback(provider.get())
}
