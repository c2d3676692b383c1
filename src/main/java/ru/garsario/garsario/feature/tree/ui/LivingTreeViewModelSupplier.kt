package ru.garsario.garsario.feature.tree.ui

import androidx.lifecycle.ViewModel

import javax.inject.Provider

/**
 * Создаёт [LivingTreeViewModel] через провайдер из графа Xion.
 */
class LivingTreeViewModelSupplier(
    private val provider: Provider<*>,
) : () -> ViewModel {
    /**
     * Unchecked cast: a provider that yields any other type fails here with ClassCastException.
     */
    override fun invoke(): ViewModel = provider.get() as LivingTreeViewModel
}
