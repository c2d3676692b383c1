/*
 * Holds the details of one poll for its screen and loads them from PollsRepository. start switches
 * to a new poll id, cancels a load that is still running, then calls reload to launch the fetch.
 * reload does nothing when there is no id or while a load is active.
 */
package ru.garsario.garsario.feature.voting.ui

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
import ru.garsario.garsario.feature.voting.data.PollDetails
import ru.garsario.garsario.feature.voting.data.PollsRepository

/**
 * Подробности голосования со списком голосов. Грузит [PollDetails] один раз на pollId;
 * пока загрузка идёт, повторная не запускается.
 */
class PollDetailsViewModel @Inject constructor(
    private val repo: PollsRepository,
) : ViewModel() {

    data class UiState(
        val details: PollDetails? = null,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var pollId: String? = null
    private var job: Job? = null

    fun start(id: String) {
        if (pollId == id) return
        pollId = id
        // A load still running for the previous poll is cancelled, so reload starts this one.
        job?.cancel()
        reload()
    }

    fun reload() {
        val id = pollId ?: return
        // This guard keeps repeated refresh calls from starting parallel loads for the same poll.
        if (job?.isActive == true) return
        job = viewModelScope.launch {
            _state.update { it.copy(error = null) }
            // Success replaces the whole state and so clears any error. Failure keeps earlier
            // details and only sets the message. Cancellation is rethrown so the job ends as
            // cancelled.
            try {
                _state.value = UiState(details = repo.details(id))
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                _state.update { it.copy(error = e.humanError()) }
            }
        }
    }
}
