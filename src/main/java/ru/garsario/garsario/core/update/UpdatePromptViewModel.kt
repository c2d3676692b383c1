package ru.garsario.garsario.core.update

import androidx.lifecycle.ViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.core.calls.CallSummary

/**
 * Model for the update offer/progress modal. [call] exposes the current call
 * summary alongside the update state.
 */
class UpdatePromptViewModel @Inject constructor(
    private val service: UpdateService,
    calls: CallApi,
) : ViewModel() {
    /**
     * state and messages are the service's own flows, not copies, so this model keeps no update
     * state and every action below goes straight to the service.
     */
    val state: StateFlow<UpdateState> = service.state
    val messages: SharedFlow<String> = service.messages
    val call: StateFlow<CallSummary> = calls.summary

    fun later() = service.dismissOffer()
    fun update(info: AppVersionInfo) = service.acceptOffer(info)
    fun cancelDownload() = service.cancelDownload()
}
