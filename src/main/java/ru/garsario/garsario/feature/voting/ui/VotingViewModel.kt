/*
 * Backs the voting screen by combining five sources into one UiState flow: the repository's polls,
 * the SectionLoad state, the admin flag, the set of votes in flight and a clock value. The loader
 * is reloaded at startup, on debounced repository changes, on resume, after a failed vote and
 * after each open poll's deadline. User actions run in viewModelScope. Failures go out as text on
 * the messages channel, and proposal routes go out on the navigation channel. The clock value
 * changes only when it is set explicitly, so onResumed and watchDeadlines keep the closed status
 * current.
 */
package ru.garsario.garsario.feature.voting.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.events.common.SectionLoad
import ru.garsario.garsario.feature.events.common.SectionProposals
import ru.garsario.garsario.feature.events.common.humanError
import ru.garsario.garsario.feature.reads.data.ReadsRepository
import ru.garsario.garsario.feature.voting.data.Poll
import ru.garsario.garsario.feature.voting.data.PollsRepository

class VotingViewModel @Inject constructor(
    private val repo: PollsRepository,
    private val reads: ReadsRepository,
    private val proposals: SectionProposals,
    auth: AuthRepository,
    activeFamily: ActiveFamily,
) : ViewModel() {

    data class UiState(
        val polls: List<Poll>? = null,
        val load: SectionLoad.State = SectionLoad.State(),
        val isAdmin: Boolean = false,
        val busy: Set<String> = emptySet(),
        val now: Instant = Instant.now(),
    )

    /**
     * Read once at construction, so if the active family changes later, this instance still loads
     * the old family's polls.
     */
    val familyId: String? = activeFamily.id.value

    /**
     * Buffered channels queue events while no collector is attached. receiveAsFlow hands each
     * event to a single collector, so a message or route is consumed once and is not replayed.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    private val _navigation = Channel<Any>(Channel.BUFFERED)
    val navigation: Flow<Any> = _navigation.receiveAsFlow()

    /**
     * The loader works through callbacks. hasData checks this family's cache, pull errors become
     * messages, and fetch and restore call the repository.
     */
    private val loader = SectionLoad(
        scope = viewModelScope,
        hasData = { repo.cached(familyId) != null },
        onPullError = { _messages.send(it) },
        fetch = { repo.refresh(familyId) },
        restore = { repo.restore(familyId) },
    )

    /** Опросы, голос по которым уже отправляется: подавляет повторные клики до завершения запроса. */
    private val busy = MutableStateFlow<Set<String>>(emptySet())

    /** Текущее время для UI: обновляется на дедлайнах и при возобновлении экрана. */
    private val now = MutableStateFlow(Instant.now())

    /**
     * False when there is no user. distinctUntilChanged stops unrelated auth updates from
     * rebuilding UiState.
     */
    private val isAdmin = auth.state.map { it.user?.isAdmin == true }.distinctUntilChanged()

    /**
     * The initial value comes synchronously from the cache, the loader and auth, so the first
     * frame can show polls. busy and now keep their defaults there. Eager sharing lets findPoll
     * read state.value even before any UI collects.
     */
    val state: StateFlow<UiState> = combine(
        repo.observe(familyId),
        loader.state,
        isAdmin,
        busy,
        now,
    ) { polls, load, admin, busySet, nowInstant ->
        UiState(polls, load, admin, busySet, nowInstant)
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        initialValue = UiState(repo.cached(familyId), loader.state.value, auth.state.value.user?.isAdmin == true),
    )

    init {
        // Runs in its own coroutine, so the first reload does not wait for markSeen.
        viewModelScope.launch { reads.markSeen(SECTION_KEY) }
        loader.reload()
        // Перезагрузка при изменениях в репозитории, с дебаунсом.
        viewModelScope.launch {
            // Changes at 0, 100 and 300 ms produce a single reload at about 700 ms.
            repo.changes.debounce(400).collect { loader.reload() }
        }
        watchDeadlines()
    }

    /**
     * refresh asks the loader for a pull, while retry uses the default reload.
     */
    fun refresh() = loader.reload(pull = true)
    fun retry() = loader.reload()

    /** Возобновление экрана: пересчёт времени и фоновое подтягивание свежих опросов. */
    fun onResumed() {
        // Updating now rebuilds the UI and restarts the deadline wait from the new time.
        now.value = Instant.now()
        loader.reload()
    }

    /** Выбор тапом; повторный тап по уже выбранному — ничего. */
    fun vote(pollId: String, optionId: String) {
        val poll = findPoll(pollId) ?: return
        // Only a tap on a different option is sent. Custom text has no such check.
        if (poll.myOptionId == optionId) return
        submit(poll) { repo.vote(pollId, optionId) }
    }

    fun voteCustom(pollId: String, text: String) {
        val trimmed = text.trim()
        // Whitespace-only input is ignored, and text such as "  yes " is sent as "yes".
        if (trimmed.isEmpty()) return
        val poll = findPoll(pollId) ?: return
        submit(poll) { repo.vote(pollId, customText = trimmed) }
    }

    /**
     * Unlike votes, these mark nothing as busy and do not reload on failure. They only report the
     * error.
     */
    fun archive(pollId: String) = act { repo.archive(pollId) }
    fun delete(pollId: String) = act { repo.remove(pollId) }

    /**
     * Тап по «Предложить вопрос»: переход в чат предложений.
     * Повторные тапы подавляются, пока прошлый запрос ещё не вернулся.
     */
    private var proposalsJob: Job? = null

    fun openProposals() {
        if (proposalsJob?.isActive == true) return
        proposalsJob = viewModelScope.launch {
            // Any non-cancellation failure becomes null, which leads to the generic message.
            // Cancellation is rethrown so the job stops with the scope.
            val route = try {
                proposals.route(SECTION_KEY, PROPOSALS_TITLE)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (route != null) {
                _navigation.send(route)
            } else {
                _messages.send("Не удалось открыть предложения. Проверьте интернет и попробуйте ещё раз.")
            }
        }
    }

    private fun submit(poll: Poll, call: suspend () -> Unit) {
        // Уже отправляемый или закрытый опрос молча пропускаем.
        if (poll.id in busy.value) return
        // Uses the real current time rather than the now flow, so a poll past its deadline is
        // rejected even before the clock ticks.
        if (poll.isClosed(Instant.now())) return
        // Marked before launching, so a second tap in the same moment sees it. The finally block
        // clears the mark after success, failure or cancellation.
        busy.update { it + poll.id }
        viewModelScope.launch {
            try {
                call()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _messages.send(humanError(e))
                // Перезагрузка синхронизирует состояние с сервером.
                loader.reload()
            } finally {
                busy.update { it - poll.id }
            }
        }
    }

    private fun act(call: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                call()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _messages.send(humanError(e))
            }
        }
    }

    /**
     * Returns null while polls have not loaded, which turns a vote into a no-op.
     */
    private fun findPoll(id: String): Poll? = state.value.polls?.firstOrNull { it.id == id }

    /**
     * Ждёт ближайший ещё открытый дедлайн и после него обновляет время и перезагружает опросы.
     */
    private fun watchDeadlines() {
        viewModelScope.launch {
            // collectLatest cancels a pending delay when a different deadline arrives.
            // distinctUntilChanged keeps the same deadline from restarting the wait.
            combine(repo.observe(familyId), now) { polls, nowInstant ->
                nextDeadline(polls ?: emptyList(), nowInstant)
            }
                .distinctUntilChanged()
                .collectLatest { deadline ->
                    if (deadline == null) return@collectLatest
                    // A deadline 5 s ahead gives a 6000 ms wait. A deadline already passed is
                    // clamped to 0, giving 1000 ms.
                    val wait = Duration.between(Instant.now(), deadline).toMillis().coerceAtLeast(0L) + DEADLINE_SLACK_MS
                    delay(wait)
                    // Оба: now дёрнет пересборку UI, reload — подтянет статус закрытия с сервера.
                    now.value = Instant.now()
                    loader.reload()
                }
        }
    }

    companion object {
        const val SECTION_KEY = "voting"
        const val PROPOSALS_TITLE = "Предложить вопрос"

        /** Запас после дедлайна перед обновлением. */
        private const val DEADLINE_SLACK_MS = 1_000L

        /**
         * Ближайший будущий дедлайн среди ещё открытых опросов.
         */
        fun nextDeadline(polls: List<Poll>, now: Instant): Instant? =
            polls.asSequence()
                .filterNot { it.closed }
                .mapNotNull { it.closesAt }
                .filter { it.isAfter(now) }
                .minOrNull()
    }
}
