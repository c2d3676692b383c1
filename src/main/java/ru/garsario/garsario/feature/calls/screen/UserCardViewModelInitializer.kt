/*
 * Acts as a view model factory driven by CreationExtras: it looks up the UserCardViewModel
 * provider in the graph's view model map and builds the instance inside SavedStateHolder.with.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.profile.ui.UserCardViewModel

/** Построить [UserCardViewModel] из графа с SavedStateHandle из CreationExtras. */
object UserCardViewModelInitializer : (CreationExtras) -> UserCardViewModel {
    override fun invoke(extras: CreationExtras): UserCardViewModel {
        // A missing map entry fails fast with IllegalStateException instead of yielding null.
        val provider = Xion.graph.viewModels()[UserCardViewModel::class.java]
            ?: throw IllegalStateException(
                "${UserCardViewModel::class.java.name} нет в графе: " +
                    "класс должен быть `@Inject constructor(...) : ViewModel()`",
            )
        // provider.get() is called inside the with block, not before it, so the handle taken from
        // these extras is in place while the view model is built.
        return SavedStateHolder.with(extras.createSavedStateHandle()) { provider.get() as UserCardViewModel }
    }
}
