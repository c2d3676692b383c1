/*
 * Creates the view model from the DI graph's view model map, keyed by AuthViewModel's class. It
 * wraps the factory with a SavedStateHandle built from the creation extras.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

object RecoveryEmailBindingViewModelInitializer : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // A missing entry throws IllegalStateException at creation time. There is no fallback.
        val provider = Xion.graph.viewModels()[AuthViewModel::class.java]
            ?: throw IllegalStateException(
                "${AuthViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`"
            )
        return SavedStateHolder.with(extras.createSavedStateHandle(), AuthViewModelFactory(provider))
    }
}
