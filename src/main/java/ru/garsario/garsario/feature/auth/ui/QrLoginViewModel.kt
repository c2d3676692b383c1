/*
 * Turns the device-link flow from the repository into a StateFlow for the QR login screen, which
 * shows Loading until the first state arrives.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import ru.garsario.garsario.feature.auth.data.DeviceLinkRepository
import ru.garsario.garsario.feature.auth.data.LinkState

/**
 * Экран QR-входа: состояние из [DeviceLinkRepository.run],
 * начиная с [LinkState.Loading].
 */
class QrLoginViewModel @Inject constructor(
    repo: DeviceLinkRepository,
) : ViewModel() {
    /**
     * The repository flow runs only while someone collects this state and keeps running for 5
     * seconds after the last collector leaves, so returning within that gap reuses it instead of
     * starting run() again.
     */
    val state: StateFlow<LinkState> =
        repo.run().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), LinkState.Loading)
}
