/*
 * Gathers app-wide state for the root screen as StateFlows: palette, text scale and network status
 * pass straight through from their sources, while auth status and user id are derived from the
 * auth repository's state and kept alive in the view model's scope.
 */
package ru.garsario.garsario.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.net.ConnectivityStatus
import ru.garsario.garsario.core.net.NetStatus
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.ThemeController
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus

class RootViewModel @Inject constructor(
    themes: ThemeController,
    val settings: LocalSettings,
    auth: AuthRepository,
    connectivity: ConnectivityStatus,
    val calls: CallEngine,
) : ViewModel() {
    val palette: StateFlow<AppPalette> = themes.palette
    val textScale: StateFlow<Double> = settings.textScale

    val netStatus: StateFlow<NetStatus> =
        connectivity.status

    /**
     * Eagerly starts collecting at construction and is seeded from the current auth state, so
     * value is correct before any collector subscribes.
     */
    val authStatus: StateFlow<AuthStatus> =
        auth.state.map { it.status }.stateIn(viewModelScope, SharingStarted.Eagerly, auth.state.value.status)

    /**
     * Holds null whenever the auth state carries no user.
     */
    val userId: StateFlow<String?> =
        auth.state.map { it.user?.id }.stateIn(viewModelScope, SharingStarted.Eagerly, auth.state.value.user?.id)

}
