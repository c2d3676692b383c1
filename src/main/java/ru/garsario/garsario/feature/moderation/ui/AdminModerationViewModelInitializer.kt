/*
 * Builds AdminModerationViewModel for a ViewModel factory from CreationExtras. The Provider is
 * looked up by class in the view-model map of the Xion graph, and a missing entry fails at once
 * with an error naming the class.
 */
package ru.garsario.garsario.feature.moderation.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import javax.inject.Provider
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/*
 * Фабрика AdminModerationViewModel из графа Xion: провайдер ищется по классу,
 * SavedStateHandle передаётся через SavedStateHolder.
*/
@Suppress("UNCHECKED_CAST")
internal val AdminModerationViewModelInitializer: (CreationExtras) -> ViewModel = { extras ->
    val provider = Xion.graph.viewModels()[AdminModerationViewModel::class.java] as Provider<*>?
        ?: error(
            "${AdminModerationViewModel::class.java.name} нет в графе: класс должен быть " +
                "`@Inject constructor(...) : ViewModel()`"
        )
    SavedStateHolder.with(extras.createSavedStateHandle()) {
        // get() runs inside the SavedStateHolder.with block, after the handle has been created
        // from extras, so the view model is constructed within that block.
        provider.get() as AdminModerationViewModel
    }
}
