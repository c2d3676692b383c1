/*
 * Holds the moderation inbox state and the report actions for one screen. Creation starts a load
 * and then subscribes to the repository's open reports, so each later emission refreshes the list
 * quietly. Every load and resolve writes its outcome into one state flow by copy-updates.
 * Resolving works on a single report at a time, and each of its outcomes also sends a one-shot
 * text through a channel.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.safety.data.AdminReport
import ru.garsario.garsario.feature.safety.data.ReportAction
import ru.garsario.garsario.feature.safety.data.SafetyRepository
import ru.garsario.garsario.feature.safety.data.SafetyResult

/**
 * The moderation inbox. [load] maps a not-supported result to [AdminReportsState.notSupported]
 * so the screen can show "this isn't for you" instead of popping back.
 */
class AdminReportsViewModel @Inject constructor(
    private val safety: SafetyRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(AdminReportsState())
    val state: StateFlow<AdminReportsState> = _state.asStateFlow()

    /**
     * The buffered channel lets send return at once until its buffer fills, and receiveAsFlow
     * hands each message to only one collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages = _messages.receiveAsFlow()

    init {
        load()
        // Each later change of the open reports quietly refreshes the list in place,
        // unless a refresh is already running.
        viewModelScope.launch {
            // The first emission is skipped because the load in init already fetches the list.
            safety.openReports.drop(1).collect {
                if (!_state.value.refreshing) load(quiet = true)
            }
        }
    }

    fun load(quiet: Boolean = false) {
        // Refreshing takes the value of loaded, so the very first load shows refreshing=false,
        // while a manual reload after data arrived shows refreshing=true.
        if (!quiet) _state.update { it.copy(refreshing = it.loaded) }
        viewModelScope.launch {
            when (val r = safety.adminReports()) {
                is SafetyResult.Ok -> _state.update {
                    it.copy(items = r.value, loaded = true, refreshing = false, error = null, notSupported = false)
                }
                SafetyResult.NotSupported -> _state.update {
                    // The items are left as they were, so a list loaded earlier stays in state.
                    it.copy(loaded = true, refreshing = false, notSupported = true)
                }
                is SafetyResult.Failed -> _state.update {
                    // Loaded and items are kept, so an earlier list stays visible together with
                    // the error.
                    it.copy(refreshing = false, error = r.message)
                }
            }
        }
    }

    fun resolve(report: AdminReport, action: ReportAction) {
        // A second resolve while one is still busy is dropped with no message.
        if (_state.value.busyId != null) return
        _state.update { it.copy(busyId = report.id) }
        viewModelScope.launch {
            when (val r = safety.resolve(report.id, action)) {
                is SafetyResult.Ok -> {
                    // Drop the resolved report locally instead of reloading the inbox.
                    _state.update { s -> s.copy(items = s.items.filterNot { it.id == report.id }, busyId = null) }
                    val label = when (action) {
                        ReportAction.Dismiss -> "Жалоба отклонена"
                        ReportAction.DeleteContent -> "Контент удалён"
                        ReportAction.BanUser -> "Автор заблокирован"
                    }
                    _messages.send(label)
                }
                SafetyResult.NotSupported -> {
                    _state.update { it.copy(busyId = null) }
                    _messages.send("Сервер ещё не умеет это действие")
                }
                is SafetyResult.Failed -> {
                    _state.update { it.copy(busyId = null) }
                    _messages.send("Не получилось: ${r.message}")
                }
            }
        }
    }
}
