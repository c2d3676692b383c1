package ru.garsario.garsario.feature.safety.ui

import androidx.lifecycle.ViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.feature.safety.data.DeleteAccountRules
import ru.garsario.garsario.feature.safety.data.LegalUrls
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.safety.data.SafetyResult

/**
 * Delete-my-account flow. The request runs in the application scope so it is not cancelled
 * when the screen goes away.
 */
class DeleteAccountViewModel @Inject constructor(
    private val safety: SafetyRepository,
    @ApplicationScope private val appScope: CoroutineScope,
) : ViewModel() {

    private val _state = MutableStateFlow(DeleteAccountState())
    val state: StateFlow<DeleteAccountState> = _state.asStateFlow()

    val urls: StateFlow<LegalUrls> = safety.legalUrls

    /** Ignored unless [DeleteAccountRules] accepts the input and no deletion is already running. */
    fun delete(input: String) {
        // The deleting check turns repeated taps into no-ops while a request runs; the flag is set
        // synchronously below, before the coroutine starts.
        if (!DeleteAccountRules.canSubmit(input) || _state.value.deleting) return
        // A new attempt clears the previous error and not-supported flag.
        _state.update { it.copy(deleting = true, error = null, notSupported = false) }
        appScope.launch {
            // Ok leaves deleting true, so every later call is ignored; NotSupported and Failed
            // both allow another submission.
            when (val result = safety.deleteAccount()) {
                is SafetyResult.Ok -> Unit
                SafetyResult.NotSupported -> _state.update {
                    it.copy(
                        deleting = false,
                        error = it.error,
                        notSupported = true,
                    )
                }

                is SafetyResult.Failed -> _state.update { it.copy(deleting = false, error = result.message) }
            }
        }
    }
}
