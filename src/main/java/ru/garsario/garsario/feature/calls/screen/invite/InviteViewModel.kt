package ru.garsario.garsario.feature.calls.screen.invite

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.calls.engine.InvitedPeer
import ru.garsario.garsario.feature.calls.screen.freeSlots

/**
 * Backs the invite picker. People come from a [InvitePeopleSource]; the call state is observed from
 * the engine. Grouping + filtering are the pure [inviteSections]. Pick a person → invite → close
 * immediately.
 */
class InviteViewModel @Inject constructor(
    private val engine: CallEngine,
    private val source: InvitePeopleSource,
) : ViewModel() {

    val call: StateFlow<CallEngineState> = engine.state

    data class Ui(
        val all: List<InvitePerson> = emptyList(),
        val recent: List<InvitePerson> = emptyList(),
        val loading: Boolean = true,
        val query: String = "",
        // ids of people invited from this picker
        val justInvited: Set<String> = emptySet(),
    ) {
        // derived from the current state
        val sections: InviteSections get() = inviteSections(all, recent, query)
    }

    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    sealed interface Event {
        data class Message(val text: String) : Event
        // [invited] is true when at least one invite went out; false = dismissed untouched.
        data class Close(val invited: Boolean) : Event
    }

    private val _events = Channel<Event>(Channel.BUFFERED)
    val events: Flow<Event> = _events.receiveAsFlow()

    // did we send ≥1 invite from this picker
    private var invitedAny = false

    /**
     * Set once the call has been seen active; never reset.
     */
    private var wasActive = false

    // invite error already present when the picker opened; it is not shown again
    private var staleError: String? = engine.state.value.inviteError

    init {
        load()
        // Mirror fresh invite errors and close the picker once the call it was opened for ends.
        viewModelScope.launch {
            engine.state.collect { s ->
                val e = s.inviteError
                if (e == null) staleError = null
                _error.value = e?.takeIf { it != staleError }
                if (s.active) wasActive = true
                // Closes only on an active-to-inactive change, so a picker opened before the call
                // is active does not close at once.
                if (wasActive && !s.active) close()
            }
        }
    }

    private fun load() {
        viewModelScope.launch {
            val myId = source.myId()
            // Both lists load in parallel, and a failure in one gives an empty list without
            // cancelling the other.
            val (allRaw, recentRaw) = coroutineScope {
                val all = async { quietly { source.everyone() } }
                val recent = async { quietly { source.recentCalls() } }
                all.await() to recent.await()
            }
            val all = allRaw.mapNotNull { personOf(it) }
            val recent = mergeRecent(recentFromHistory(recentRaw, myId), all)
            // Loading ends even when both sources failed, which leaves empty lists.
            _ui.update { it.copy(all = everyoneExcept(all, myId), recent = recent, loading = false) }
        }
    }

    fun setQuery(q: String) = _ui.update { it.copy(query = q) }

    fun invite(p: InvitePerson) {
        // Once closing, further picks are ignored, so a fast second tap sends no extra invite.
        if (closing || p.id.isEmpty()) return
        // A full call sends only a message: no invite, and the picker stays open.
        if (freeSlots(engine.state.value) <= 0) {
            _events.trySend(Event.Message("В звонке всего 6 мест"))
            return
        }
        engine.invite(listOf(p.id))
        // Mark them invited on the engine right away.
        engine.markInvited(listOf(InvitedPeer(p.id, p.name, p.avatarUrl)))
        invitedAny = true
        // Exclude them from this picker at once, then dismiss.
        _ui.update { it.copy(justInvited = it.justInvited + p.id) }
        close()
    }

    // Guards close() so Event.Close is sent only once.
    private var closing = false

    // Dismiss the picker one shot — also called when the call ends.
    fun close() {
        if (closing) return
        closing = true
        _events.trySend(Event.Close(invitedAny))
    }

    /**
     * Cancellation is rethrown so a cancelled scope still stops the load; any other exception
     * becomes an empty list.
     */
    private suspend fun <T> quietly(block: suspend () -> List<T>): List<T> =
        try { block() }
        catch (ce: CancellationException) { throw ce }
        catch (_: Exception) { emptyList() }
}
