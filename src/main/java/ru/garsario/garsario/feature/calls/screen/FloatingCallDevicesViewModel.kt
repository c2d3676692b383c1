/*
 * Holds Compose-observable device state for a floating call panel and routes every refresh or
 * device switch through one guarded coroutine. Each public call hands a CallDevices action to
 * perform, which sets busy, runs the action, rebuilds the lists and selection, then clears busy.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.calls.devices.CallDevices

class FloatingCallDevicesViewModel @Inject constructor(private val devices: CallDevices) : ViewModel() {
    var state by mutableStateOf(DevicesUi()); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    /**
     * An empty action, so this only reloads the lists and selection.
     */
    fun refresh() = perform { }

    fun microphone(id: String?) = perform { devices.selectMicrophone(id) }

    fun speaker(id: String?) = perform { devices.selectSpeaker(id) }

    fun camera(id: String?) = perform { devices.selectCamera(id) }

    // Runs the action, then reloads all device lists; ignored while another action is running.
    private fun perform(action: suspend () -> Unit) {
        // Calls made while busy are dropped, not queued.
        if (busy) return
        // Set before launch, so a second call arriving before the coroutine starts is already
        // rejected.
        busy = true
        viewModelScope.launch {
            try {
                action()
                state = DevicesUi(devices.microphones(), devices.speakers(), devices.cameras(), devices.selected.value, loaded = true)
                error = null
            } catch (exception: CancellationException) {
                // Rethrown so a cancelled scope ends the job instead of reporting an error.
                throw exception
            } catch (ignored: Exception) {
                error = "Не удалось переключить устройство"
                // Keep the previous lists; failed is set only when no load has ever succeeded.
                state = state.copy(loaded = true, failed = !state.loaded)
            } finally { busy = false }
        }
    }
}
