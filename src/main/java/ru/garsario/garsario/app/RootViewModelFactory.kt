/*
 * Builds RootViewModel from the Xion graph's view-model providers and hands the SavedStateHandle
 * from the extras, with a RootViewModelInitializer, to SavedStateHolder.with.
 */
package ru.garsario.garsario.app

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

internal object RootViewModelFactory : (CreationExtras) -> ViewModel {

    override fun invoke(extras: CreationExtras): ViewModel {
        // A missing provider fails immediately with an error naming the class.
        val provider = Xion.graph.viewModels()[RootViewModel::class.java]
            ?: error(
                "${RootViewModel::class.java.name} нет в графе: класс должен быть " +
                    "`@Inject constructor(...) : ViewModel()`",
            )

        return SavedStateHolder.with(
            handle = extras.createSavedStateHandle(),
            block = RootViewModelInitializer(provider),
        )
    }
}
