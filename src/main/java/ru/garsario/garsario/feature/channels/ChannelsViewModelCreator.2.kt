/*
 * Creates the channels ViewModel from creation extras by pairing a SavedStateHandle built from
 * those extras with a factory over the graph's ChannelsViewModel provider, handing both to
 * SavedStateHolder.with.
 */
package ru.garsario.garsario.feature.channels

import androidx.lifecycle.SavedStateHandleSupport
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

import javax.inject.Provider

import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

public object ChannelsViewModelCreator : (CreationExtras) -> ViewModel {
    // Looks up the ChannelsViewModel provider in the Xion graph and creates it with a SavedStateHandle bound.
    override fun invoke(creationExtras: CreationExtras): ViewModel {
		// A missing graph entry makes error throw IllegalStateException, so creation fails instead
		// of going on with null.
		val _provider =
      (Xion.graph.viewModels().get(ru.garsario.garsario.feature.channels.ChannelsViewModel::class.java) ?:
      error("${ru.garsario.garsario.feature.channels.ChannelsViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`"))
		return SavedStateHolder.with(SavedStateHandleSupport.createSavedStateHandle(creationExtras),
                ChannelsViewModelFactory(_provider))
    }
}
