package ru.garsario.garsario.feature.shell

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The home tab shown now, shared by the shell and the tabs' view models. */
@Singleton
class HomeTabs @Inject constructor() {
    private val _current = MutableStateFlow(HomeTab.Chats)
    val current: StateFlow<HomeTab> = _current.asStateFlow()

    fun select(tab: HomeTab) {
        _current.value = tab
    }
}
