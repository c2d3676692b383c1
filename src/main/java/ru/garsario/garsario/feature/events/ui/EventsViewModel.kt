package ru.garsario.garsario.feature.events.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.events.common.SectionLoad
import ru.garsario.garsario.feature.events.common.SectionProposals
import ru.garsario.garsario.feature.events.common.humanError
import ru.garsario.garsario.feature.events.data.EventsRepository
import ru.garsario.garsario.feature.events.data.FamilyEvent
import ru.garsario.garsario.feature.events.data.Rsvp
import ru.garsario.garsario.feature.reads.data.ReadsRepository

/**
 * Экран «События». Слои:
 *  - репозиторий — источник списка;
 *  - [loader] — общий механизм загрузки раздела ([SectionLoad]);
 *  - [state] — поток UiState.
 *
 * Поток [EventsRepository.changes] с дебаунсом перезапускает `loader.reload()`.
 * RSVP помечает событие занятым на время запроса; ошибки RSVP, архивации и удаления
 * уходят текстом в [messages].
 */
class EventsViewModel @Inject constructor(
    private val repo: EventsRepository,
    private val reads: ReadsRepository,
    private val proposals: SectionProposals,
    auth: AuthRepository,
    activeFamily: ActiveFamily,
) : ViewModel() {

    // Семья, активная на момент создания ViewModel.
    val familyId: String? = activeFamily.id.value

    // Одноразовые текстовые сообщения для экрана.
    private val _messages = Channel<String>(Channel.BUFFERED)
    /**
     * Each message goes to one collector only; with the buffer, messages sent before the screen
     * subscribes wait there.
     */
    val messages: Flow<String> = _messages.receiveAsFlow()

    // Одноразовая навигация (маршрут к обсуждению предложений).
    private val _navigation = Channel<Any>(Channel.BUFFERED)
    val navigation: Flow<Any> = _navigation.receiveAsFlow()

    // Общий механизм загрузки раздела, см. SectionLoad.
    private val loader = SectionLoad(
        scope = viewModelScope,
        hasData = { repo.cached(familyId) != null },
        onPullError = { _messages.send(it) },
        fetch = { repo.refresh(familyId) },
        restore = { repo.restore(familyId) },
    )

    // id событий, для которых идёт запрос RSVP; повторный тап по ним игнорируется.
    private val rsvpBusy = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Eagerly starts collecting when the ViewModel is created; the initial value takes the cached
     * list so the first frame already shows it before observe emits.
     */
    val state: StateFlow<UiState> = combine(
        repo.observe(familyId),
        loader.state,
        auth.state.map { it.user?.isAdmin ?: false }.distinctUntilChanged(),
        rsvpBusy,
    ) { events, load, admin, busy ->
        UiState(
            events = events,
            load = load,
            isAdmin = admin,
            rsvpBusy = busy,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        UiState(
            events = repo.cached(familyId),
            load = loader.state.value,
            isAdmin = auth.state.value.user?.isAdmin ?: false,
        ),
    )

    // Не даём запустить второй запрос маршрута, пока идёт первый.
    private var proposalsJob: Job? = null

    init {
        // Открыл раздел — отмечаем его просмотренным.
        viewModelScope.launch { reads.markSeen(SECTION_KEY) }
        // Стартовая загрузка.
        loader.reload()
        // Изменения в репозитории → перезагрузка; дебаунс схлопывает подряд идущие сигналы.
        viewModelScope.launch {
            // A burst of change signals less than 400 ms apart causes one reload, 400 ms after the
            // last signal.
            repo.changes.debounce(CHANGES_DEBOUNCE_MS).collect { loader.reload() }
        }
    }

    data class UiState(
        // null = в кеше ничего нет.
        val events: List<FamilyEvent>? = null,
        val load: SectionLoad.State = SectionLoad.State(),
        // Является ли текущий пользователь администратором.
        val isAdmin: Boolean = false,
        val rsvpBusy: Set<String> = emptySet(),
    )

    /** Ручное обновление списка. */
    fun refresh() = loader.reload(pull = true)

    /** Повтор загрузки после ошибки. */
    fun retry() = loader.reload()

    /** Перепроверка при возвращении на экран. */
    fun onResumed() = loader.reload()

    /**
     * Отклик на событие. Пока запрос идёт, событие помечено в [UiState.rsvpBusy];
     * ошибка уходит текстом в [messages].
     */
    fun rsvp(eventId: String, option: Rsvp) {
        /**
         * A repeated tap on the same event while its request runs starts no second request.
         */
        if (eventId in rsvpBusy.value) return
        rsvpBusy.update { it + eventId }
        viewModelScope.launch {
            try {
                repo.rsvp(eventId, option.key)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _messages.send(humanError(e))
            } finally {
                // Runs on success, error and cancellation alike, so the event never stays marked
                // busy.
                rsvpBusy.update { it - eventId }
            }
        }
    }

    /** Архивировать событие; ошибка уходит текстом в [messages]. */
    fun archive(eventId: String) = act { repo.archive(eventId) }

    /** Удалить событие; ошибка уходит текстом в [messages]. */
    fun delete(eventId: String) = act { repo.remove(eventId) }

    /**
     * Открыть обсуждение предложений раздела. Если маршрут получить не удалось —
     * сообщение в [messages].
     */
    fun openProposals() {
        // isActive turns false once the job ends, so the next tap after a finished request works
        // again.
        if (proposalsJob?.isActive == true) return
        proposalsJob = viewModelScope.launch {
            // Any failure becomes null, so network and server errors share one message below.
            val route: ChatRoute? = try {
                proposals.route(SECTION_KEY, PROPOSALS_TITLE)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            when {
                route != null -> _navigation.send(route)
                else -> _messages.send("Не удалось открыть предложения. Проверьте интернет и попробуйте ещё раз.")
            }
        }
    }

    // Выполнить действие; ошибку (кроме отмены) показать сообщением.
    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                // Unlike rsvp, nothing marks the event busy here, so each call launches its own
                // request.
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _messages.send(humanError(e))
            }
        }
    }

    companion object {
        const val SECTION_KEY = "events"  // ключ раздела для markSeen и предложений
        const val PROPOSALS_TITLE = "Предложить мероприятие"
        // Дебаунс потока изменений репозитория.
        private const val CHANGES_DEBOUNCE_MS = 400L
    }
}
