/*
 * Holds the contact match screen's state and turns row actions into navigation routes or calls. On
 * creation it launches a load of the saved result and starts a fresh match right away. The fresh
 * result always wins, because the saved one is applied only while the list is still null. find,
 * chat and call all run in viewModelScope and report failures as an error message in the state.
 * Chat routes leave through a buffered channel that the screen collects.
 */
package ru.garsario.garsario.feature.contacts.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.contacts.data.ContactActions
import ru.garsario.garsario.feature.contacts.data.ContactsRepository
import ru.garsario.garsario.feature.contacts.data.MatchedContact

/** Кто из контактов Windows уже здесь: сохранённый результат, затем свежее сопоставление. */
class ContactsMatchViewModel @Inject constructor(
    private val contacts: ContactsRepository,
    private val actions: ContactActions,
) : ViewModel() {
    /**
     * contacts is null until any result exists; an empty list means a finished match with nobody
     * found.
     */
    data class UiState(
        val contacts: List<MatchedContact>? = null,
        val loading: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Маршруты личных чатов, открытых из списка. */
    private val _routes = Channel<Any>(Channel.BUFFERED)
    /**
     * receiveAsFlow gives each route to only one collector. The buffer lets send proceed while no
     * one collects yet.
     */
    val routes: Flow<Any> = _routes.receiveAsFlow()

    init {
        viewModelScope.launch {
            // If the fresh match finishes first, contacts is already non-null and the saved list
            // is dropped. A null from saved changes nothing.
            contacts.saved()?.let { saved -> _state.update { if (it.contacts == null) it.copy(contacts = saved) else it } }
        }
        /**
         * find runs synchronously after the saved load was only launched, so loading is already
         * true when the saved list arrives.
         */
        find()
    }

    fun find() {
        // A call made while a match is running is ignored, not queued.
        if (_state.value.loading) return
        // Clears the previous error before starting, so a stale message disappears during the
        // retry.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val found = contacts.findInPhoneBook()
                _state.update { it.copy(contacts = found, loading = false) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing viewModelScope stops the coroutine
                // instead of showing an error.
                throw e
            } catch (e: Exception) {
                // contacts is left untouched, so the last list survives a failed refresh.
                _state.update { it.copy(loading = false, error = ApiErrors.message(e)) }
            }
        }
    }

    fun chat(contact: MatchedContact) = act { _routes.send(actions.directChat(contact)) }

    fun call(contact: MatchedContact, video: Boolean) = act { actions.call(contact, video) }

    /**
     * No loading flag guards these, so several actions can run at once. Each failure overwrites
     * the error, and a success leaves an earlier error in place.
     */
    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(error = ApiErrors.message(e)) }
            }
        }
    }
}
