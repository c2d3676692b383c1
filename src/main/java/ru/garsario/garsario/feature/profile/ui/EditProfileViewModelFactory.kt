/*
 * Builds the edit-profile view model from creation extras. It looks up the class in the Xion
 * graph's view-model map and wraps that provider. The wrapped provider and a saved-state handle
 * made from the extras go to SavedStateHolder.with, and its result is returned.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

internal object EditProfileViewModelFactory : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // A missing entry throws IllegalStateException through error().
        val provider = Xion.graph.viewModels()[EditProfileViewModel::class.java]
            ?: error("${EditProfileViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        return SavedStateHolder.with(
            extras.createSavedStateHandle(),
            EditProfileViewModelProvider(provider),
        )
    }
}
