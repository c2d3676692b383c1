/*
 * Presents archived family events to a screen by combining the repository's archived list with the
 * state of a SectionLoad machine into one StateFlow. Loading starts in init and runs again on
 * pull-to-refresh, on retry and after each debounced repository change. Pull errors and failed
 * actions reach the screen as text through a buffered channel. Unarchive and delete launch and
 * return at once, and change no state here directly.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.events.common.SectionLoad
import ru.garsario.garsario.feature.events.common.humanError
import ru.garsario.garsario.feature.events.data.EventsRepository
import ru.garsario.garsario.feature.events.data.FamilyEvent

/**
 * Архив — список архивных событий. Здесь можно вернуть событие в списки или
 * удалить насовсем.
 */
class EventsArchiveViewModel @Inject constructor(
    private val repo: EventsRepository,
) : ViewModel() {

    /**
     * events stays null until the repository holds an archived list, so the screen can tell "not
     * loaded" apart from an empty archive.
     */
    data class UiState(
        val events: List<FamilyEvent>? = null,
        val load: SectionLoad.State = SectionLoad.State(),
    )

    val state: StateFlow<UiState>

    /**
     * BUFFERED lets messages queue while no collector is active, and receiveAsFlow delivers each
     * message to only one collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    /** Машина загрузки архива (см. [SectionLoad]). */
    private val loader = SectionLoad(
        scope = viewModelScope,
        hasData = { repo.archived.value != null },
        onPullError = { _messages.send(it) },
        fetch = { repo.refreshArchived() },
        restore = { repo.restoreArchived() },
    )

    init {
        // Eagerly starts collecting at once, so state follows the repository before the screen
        // subscribes, and initialValue uses the current values instead of empty defaults.
        state = combine(
            repo.archived,
            loader.state,
            ::UiState,
        ).stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = UiState(repo.archived.value, loader.state.value),
        )
        // Первая загрузка при создании экрана.
        loader.reload()
        // Изменения в реальном времени (например, с другого устройства)
        // перечитывают список.
        viewModelScope.launch { repo.changes.debounce(CHANGE_DEBOUNCE_MS).collect { loader.reload() } }
    }

    /** Потянули вниз: перезагрузить (см. [SectionLoad.reload]). */
    fun refresh() {
        // Only this path passes pull = true; init, retry and change-driven reloads use the
        // default.
        loader.reload(pull = true)
    }

    /** Повторить загрузку после ошибки. */
    fun retry() {
        loader.reload()
    }

    fun unarchive(eventId: String) = act { repo.unarchive(eventId) }

    fun delete(eventId: String) = act { repo.remove(eventId) }

    /**
     * Any exception other than cancellation becomes a user message. Cancellation is rethrown so
     * that clearing viewModelScope still stops the coroutine.
     */
    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Отмену корутины не показываем как сбой.
                throw e
            } catch (e: Exception) {
                _messages.send(e.humanError())
            }
        }
    }

    private companion object {
        /**
         * Changes closer together than this cause one reload. For example, three changes 100 ms
         * apart trigger a single reload 400 ms after the last one.
         */
        const val CHANGE_DEBOUNCE_MS = 400L
    }
}
