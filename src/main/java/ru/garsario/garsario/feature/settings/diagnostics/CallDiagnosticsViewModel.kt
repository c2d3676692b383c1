/*
 * Reads the call log's file path and its last TAIL_LINES lines into a state flow that the screen
 * can show and copy. Loading starts at construction. Each load flushes the log, skips reading the
 * tail when there is no path, and then replaces the whole state at once.
 */
package ru.garsario.garsario.feature.settings.diagnostics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.calls.log.CallLog

class CallDiagnosticsViewModel @Inject constructor(
    private val callLog: CallLog,
) : ViewModel() {

    data class UiState(
        val loading: Boolean = true,
        val path: String? = null,
        val tail: String = "",
    ) {
        val canCopy: Boolean get() = path != null || tail.isNotEmpty()
        /**
         * With an empty tail, only the path is copied, or an empty string if the path is also
         * null; otherwise a file header line, with a dash for a null path, comes before the tail.
         */
        val copyText: String get() = if (tail.isEmpty()) path.orEmpty() else "Файл: ${path ?: "—"}\n\n$tail"
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var loadJob: Job? = null

    init { load() }

    fun load() {
        // A call made while a load is still running is ignored, so only one load runs at a time.
        if (loadJob?.isActive == true) return
        loadJob = viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // Flush pending entries so the tail includes the latest lines.
            callLog.flush()
            val path = callLog.path()
            val tail = if (path == null) "" else callLog.tail(TAIL_LINES)
            _state.value = UiState(
                loading = false,
                path = path,
                tail = tail,
            )
        }
    }

    companion object {
        const val TAIL_LINES = 300
    }
}
