/*
 * Each call asks the provider again and casts the result to ChatsListViewModel; any other type
 * throws ClassCastException.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.lifecycle.ViewModel
import javax.inject.Provider

class ChatsListViewModelFactory(private val provider: Provider<*>) : Function0<ViewModel> {
    override fun invoke(): ViewModel = provider.get() as ChatsListViewModel
}
