/*
 * Holds the state of an event details screen as an immutable UiState in a StateFlow and fills it
 * from the repository. start stores the event id and calls load, and retry calls load again. load
 * skips the request while an earlier job is still active. The companion splits participants into
 * RSVP groups for display.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.events.common.humanError
import ru.garsario.garsario.feature.events.data.EventDetails
import ru.garsario.garsario.feature.events.data.EventParticipantInfo
import ru.garsario.garsario.feature.events.data.EventsRepository
import ru.garsario.garsario.feature.events.data.Rsvp

/**
 * Деталка события. Грузит [EventDetails] из репозитория. Состояние строго
 * иммутабельное; load — один раз на eventId, повторный вызов не запускается,
 * пока предыдущая загрузка активна.
 */
class EventDetailsViewModel @Inject constructor(
    private val repo: EventsRepository,
) : ViewModel() {

    data class UiState(
        val details: EventDetails? = null,
        val loading: Boolean = true,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var eventId: String? = null
    private var job: Job? = null

    fun start(id: String) {
        // Calling start again with the same id is ignored, so the screen does not reload.
        if (eventId == id) return
        eventId = id
        load()
    }

    fun retry() = load()

    private fun load() {
        val id = eventId ?: return
        // A retry made while a request is still running is dropped instead of starting a second
        // request.
        if (job?.isActive == true) return
        job = viewModelScope.launch {
            // The details already shown are kept while a reload runs, and only the flags change.
            _state.update { it.copy(loading = true, error = null) }
            try {
                val d = repo.details(id)
                // A new UiState is built here, so any earlier error is cleared.
                _state.value = UiState(details = d, loading = false)
            } catch (c: CancellationException) {
                // Cancellation is rethrown so that the coroutine really stops and the catch below
                // does not report it as an error.
                throw c
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.humanError()) }
            }
        }
    }

    companion object {
        /**
         * Разложение участников по статусам в порядке [Rsvp.entries];
         * пустые группы опускаются.
         */
        fun groups(participants: List<EventParticipantInfo>): List<Pair<Rsvp, List<EventParticipantInfo>>> {
            // Each group is found by matching a participant's rsvp against the key of an Rsvp
            // entry. If two participants match the first entry and one matches the third, two
            // pairs come back in entry order.
            val by = participants.groupBy { it.rsvp }
            return Rsvp.entries.mapNotNull { s ->
                by[s.key].orEmpty().takeIf { it.isNotEmpty() }?.let { s to it }
            }
        }
    }
}
