package ru.garsario.garsario.feature.families.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/**
 * Фабрика [FamilyDetailViewModel] из графа с `SavedStateHandle` из `CreationExtras`.
 *
 * Провайдер достаём из graph.viewModels() по классу; если его там нет —
 * бросаем IllegalStateException.
 */
object FamilyDetailViewModelFactory : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // Lookup is by exact class, so a missing binding fails only when this view model is first
        // created.
        val provider = Xion.graph.viewModels()[FamilyDetailViewModel::class.java]
            ?: error("${FamilyDetailViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        // The handle built from these extras is in scope while provider.get() constructs the view
        // model.
        return SavedStateHolder.with(extras.createSavedStateHandle()) { provider.get() as FamilyDetailViewModel }
    }
}
