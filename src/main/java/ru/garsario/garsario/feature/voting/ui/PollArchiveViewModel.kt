/*
 * Keeps the archived-polls screen state by combining the repository's archived list with a section
 * loader's status into one StateFlow. It reloads on creation and after repository changes, and
 * turns failed restore or delete actions into one-off messages.
 */
package ru.garsario.garsario.feature.voting.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn

import ru.garsario.garsario.feature.events.common.SectionLoad
import ru.garsario.garsario.feature.events.common.humanError
import ru.garsario.garsario.feature.voting.data.Poll
import ru.garsario.garsario.feature.voting.data.PollsRepository

/** Экран архива голосований: список + восстановить/удалить. */
class PollArchiveViewModel @Inject constructor(
    private val repo: PollsRepository,
) : ViewModel() {
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()
    fun refresh() = loader.reload(pull = true)
    fun retry() = loader.reload()

    /** UI-вид: сырой доменный список + общее состояние загрузки. */
    data class UiState(
        val polls: List<Poll>? = null,
        val load: SectionLoad.State = SectionLoad.State(),
    )

    /**
     * Property initializers run top to bottom, and state and init both read loader, so loader must
     * stay declared above them.
     */
    private val loader = SectionLoad(
        scope = viewModelScope,
        hasData = { repo.archived.value != null },
        onPullError = { _messages.send(it) },
        fetch = { repo.refreshArchived() },
        restore = { repo.restoreArchived() },
    )

    /**
     * The seed value uses the current values of both sources, so collectors see real data before
     * combine emits.
     */
    val state: StateFlow<UiState> = combine(repo.archived, loader.state, ::UiState)
        .stateIn(viewModelScope, SharingStarted.Eagerly, UiState(repo.archived.value, loader.state.value))

    init {
        loader.reload()
        // Debounce merges bursts of changes: changes at 0, 100 and 300 ms give one reload at 700
        // ms.
        viewModelScope.launch { repo.changes.debounce(400).collect { loader.reload() } }
    }

    fun unarchive(pollId: String) = act { repo.unarchive(pollId) }
    fun delete(pollId: String) = act { repo.remove(pollId) }

    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            // Cancellation is rethrown so it is never shown as an error; other failures become
            // readable text.
            try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { _messages.send(e.humanError()) }
        }
    }
}
