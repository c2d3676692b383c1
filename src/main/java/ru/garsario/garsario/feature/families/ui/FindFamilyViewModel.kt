/*
 * Drives a screen that searches families and sends join requests. Search and join outcomes go into
 * a private MutableStateFlow, which is combined with the repository's membership flow into one
 * UiState, so each row's button reflects both this session's sends and the server status. One-off
 * text messages go through a buffered channel. The membership list is requested on creation and
 * refreshed after a successful join.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.Family

/** Поиск семьи и подача заявки. */
class FindFamilyViewModel @Inject constructor(
    private val repo: FamiliesRepository,
) : ViewModel() {

    /**
     * Snapshot the screen renders; joinStates has exactly one entry per family in results, keyed
     * by family id.
     */
    data class UiState(
        val results: List<Family> = emptyList(),
        val searched: Boolean = false,
        val loading: Boolean = false,
        val tooShort: Boolean = false,
        /** id → состояние кнопки в каждой строке. */
        val joinStates: Map<String, JoinState> = emptyMap(),
        val sendingId: String? = null,
    )

    private val local = MutableStateFlow(Local())
    /**
     * Screen-only state: sentIds keeps families joined in this session before the membership list
     * confirms them, and sendingId marks the single request in flight.
     */
    private data class Local(
        val results: List<Family> = emptyList(),
        val searched: Boolean = false,
        val loading: Boolean = false,
        val tooShort: Boolean = false,
        val sentIds: Set<String> = emptySet(),
        val sendingId: String? = null,
    )

    /**
     * Messages queue until collected; trySend never suspends and drops the text if the buffer is
     * full.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * Eagerly starts collecting at once, so state stays current even before the screen subscribes.
     */
    val state: StateFlow<UiState> = combine(local, repo.mine) { l, mine ->
        val statusByFamily = (mine ?: emptyList()).associate { it.family.id to it.status }
        UiState(
            results = l.results,
            searched = l.searched,
            loading = l.loading,
            tooShort = l.tooShort,
            joinStates = l.results.associate { f ->
                f.id to joinStateOf(
                    sentHere = f.id in l.sentIds,
                    membershipStatus = statusByFamily[f.id],
                )
            },
            sendingId = l.sendingId,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, UiState())

    private var searchJob: Job? = null

    init { viewModelScope.launch { repo.ensureMine() } }

    fun search(query: String) {
        val q = DartCompat.trim(query)
        // The trimmed query is checked, so " a " becomes "a", and length 1 < 2 only sets the hint
        // without a request, keeping the previous results.
        if (q.length < MIN_QUERY) {
            local.update { it.copy(tooShort = true) }
            return
        }
        // Cancelling the previous search stops an older, slower response from overwriting newer
        // results.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            local.update { it.copy(loading = true, tooShort = false) }
            // Cancellation is rethrown, any other exception becomes a failure
            val result = try {
                Result.success(repo.search(q))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { rows -> local.update { it.copy(results = rows, searched = true, loading = false) } }
                .onFailure { cause ->
                    local.update { it.copy(loading = false) }
                    // On failure the previous results and searched flag stay as they were.
                    _messages.trySend(cause.humanError())
                }
        }
    }

    fun onQueryChanged() {
        // Clears the too-short hint as soon as the user edits the query.
        if (local.value.tooShort) {
            local.update { it.copy(tooShort = false) }
        }
    }

    fun join(family: Family, message: String?, onDone: () -> Unit = {}) {
        // Only one join runs at a time; a tap while a request is sending is ignored.
        if (local.value.sendingId != null) return
        viewModelScope.launch {
            local.update { it.copy(sendingId = family.id) }
            // Cancellation is rethrown, any other exception becomes a failure
            val result = try {
                repo.join(family.id, message)
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess {
                    // Adding the id to sentIds shows the row as Sent at once, before refreshMine
                    // returns.
                    local.update { it.copy(sentIds = it.sentIds + family.id, sendingId = null) }
                    _messages.trySend("Заявка отправлена, ожидайте подтверждения модератора")
                    onDone()
                    repo.refreshMine() // reload memberships so the row reflects the pending request
                }
                .onFailure { cause ->
                    local.update { it.copy(sendingId = null) }
                    _messages.trySend(cause.humanError())
                    // onDone runs on failure too, so the caller can close its UI either way.
                    onDone()
                }
        }
    }

    companion object {
        const val MIN_QUERY = 2
        /** Membership status wins over a just-sent marker. */
        fun joinStateOf(sentHere: Boolean, membershipStatus: String?): JoinState = when {
            membershipStatus == "approved" -> JoinState.Member
            sentHere || membershipStatus == "pending" -> JoinState.Sent
            else -> JoinState.CanJoin
        }
    }
}
