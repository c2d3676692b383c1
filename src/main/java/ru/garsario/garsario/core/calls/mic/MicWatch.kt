package ru.garsario.garsario.core.calls.mic

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.garsario.garsario.ui.platform.DesktopActions

/**
 * Desktop: занятость микрофона не отслеживается, состояние всегда по умолчанию.
 * [openSystemPrivacy] открывает настройки конфиденциальности микрофона Windows.
 */
@Singleton
class MicWatch @Inject constructor() {
    /**
     * State is never written, so collectors only ever see the default MicState: not recording, not
     * silenced, no phone call.
     */
    private val _state = MutableStateFlow(MicState())
    val state: StateFlow<MicState> = _state.asStateFlow()
    fun start() {}
    fun stop() {}
    suspend fun refresh() {}
    fun openSystemPrivacy() {
        DesktopActions.openUrl("ms-settings:privacy-microphone")
    }
}
