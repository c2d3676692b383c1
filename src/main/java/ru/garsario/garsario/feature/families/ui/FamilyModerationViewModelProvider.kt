/*
 * Adapts an untyped javax.inject Provider into the no-argument view model factory that
 * FamilyModerationViewModelInitializer passes on.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.lifecycle.ViewModel
import javax.inject.Provider

/**
 * Провайдер ViewModel для граф-based инициализатора (см. [FamilyModerationViewModelInitializer]).
 */
class FamilyModerationViewModelProvider(
    private val provider: Provider<*>,
) : () -> ViewModel {
    /**
     * The cast throws ClassCastException if the provider yields any other type.
     */
    override fun invoke(): ViewModel = provider.get() as FamilyModerationViewModel
}
