/*
 * Creates the PeopleViewModel for a ViewModel factory. It looks up that class's Provider in the
 * Xion graph's viewModels map and fails if the class is absent. It then calls the provider inside
 * SavedStateHolder.with, passing the SavedStateHandle built from the CreationExtras.
 */
package ru.garsario.garsario.feature.people

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

import javax.inject.Provider

import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

// Создаёт PeopleViewModel из графа Xion, передавая SavedStateHandle из CreationExtras.
public object PeopleTabViewModelInitializer : ((CreationExtras) -> ViewModel) {
  override fun invoke(extras: CreationExtras): ViewModel {
    val vmClass = PeopleViewModel::class.java
    // A missing key yields null through the nullable cast, so the elvis raises the descriptive
    // error instead of a cast exception.
    val bindProvider = 
        Xion.graph.viewModels()[vmClass] as Provider<*>? ?: error("${vmClass.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
    return SavedStateHolder.with(extras.createSavedStateHandle()) {
      bindProvider.get() as PeopleViewModel
    }
  }
}
