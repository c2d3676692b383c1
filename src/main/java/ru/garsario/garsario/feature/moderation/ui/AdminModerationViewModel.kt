package ru.garsario.garsario.feature.moderation.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.families.ui.humanError
import ru.garsario.garsario.feature.moderation.data.ModerationRepository
import ru.garsario.garsario.feature.moderation.data.PendingContent
import ru.garsario.garsario.feature.moderation.data.PendingFamily

/** Модерация: очередь заявок PendingFamily и PendingContent, ожидающих решения. */
class AdminModerationViewModel @Inject constructor(
    private val repo: ModerationRepository,
) : ViewModel() {

    /**
     * loading starts as true, so the first frame shows the spinner before the initial load
     * finishes.
     */
    data class UiState(
        val families: List<PendingFamily> = emptyList(),
        val content: List<PendingContent> = emptyList(),
        val loading: Boolean = true,
        val refreshing: Boolean = false,
        val error: String? = null,
        val busy: Set<String> = emptySet(),   // id задач/карточек, по которым сейчас идёт решение
    ) {
        val empty: Boolean get() = families.isEmpty() && content.isEmpty()
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * trySend never suspends; when the buffer is full, the message is dropped. Each message
     * reaches only one collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages = _messages.receiveAsFlow()

    // ── Загрузка ──
    // refresh() — pull-to-refresh; retry() — повторить после ошибки. Оба проходят через один
    // слот load(): новая загрузка отменяет предыдущую, чтобы два вызова не стирали результат друг друга.
    fun refresh() = load(pull = true, quiet = true)
    fun retry() = load(pull = false, quiet = false)

    private var loadJob: kotlinx.coroutines.Job? = null

    init {
        load(pull = false, quiet = false)
        // Любое изменение в репозитории — тихая перезагрузка очереди
        viewModelScope.launch {
            // Each change restarts the load quietly, and a burst of changes ends with one
            // completed load.
            repo.changes.collect { load(pull = false, quiet = true) }
        }
    }

    private fun load(pull: Boolean, quiet: Boolean) {
        // Any running load is dropped, so only the latest call writes its result into the state.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // families и content тянем ПАРАЛЛЕЛЬНО (async) — упавший запрос контента
            // не рушит очередь заявок.
            // quiet = тихое обновление: не включаем спиннер загрузки.
            _state.update { it.copy(loading = !quiet, refreshing = pull, error = null) }
            val familiesD = async {
                try {
                    Result.success(repo.pendingFamilies())
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that cancelling loadJob stops this request
                    // instead of turning into a failed Result.
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
            val contentD = async {
                try {
                    Result.success(repo.pendingContent())
                } catch (e: CancellationException) {
                    // Same as for families: cancellation must not become a failed Result.
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
            val f = familiesD.await()
            val c = contentD.await()
            // При ошибке семьи сохраняют прежние данные, а контент становится пустым.
            val families = f.getOrElse { _state.value.families }
            val content = c.getOrElse { emptyList() }
            // Ошибка загрузки семей попадает в состояние только если показать нечего.
            val err = f.exceptionOrNull()?.let { humanError(it) }
            // For example, if families fail with nothing loaded before and content is empty, the
            // error goes into the state; otherwise it goes out as a message.
            val empty = families.isEmpty() && content.isEmpty()
            _state.update {
                it.copy(families = families, content = content, loading = false, refreshing = false,
                    error = if (empty) err else null)
            }
            // Если часть данных показана, ошибку сообщаем сообщением.
            if (err != null && !empty) _messages.trySend(err)
        }
    }

    // ── Решения ── (реентерабельность по id элемента)
    fun decideFamily(family: PendingFamily, approve: Boolean) {
        decide(family.id) {
            if (approve) repo.approveFamily(family.id) else repo.rejectFamily(family.id)
            // Убираем сразу, не дожидаясь перезагрузки
            _state.update { it.copy(families = it.families.filterNot { f -> f.id == family.id }) }
            _messages.trySend(if (approve) "Фамилия одобрена" else "Фамилия отклонена")
            // Полная перезагрузка в фоне, уже БЕЗ спиннера
            load(pull = false, quiet = true)
        }
    }

    fun decideContent(item: PendingContent, approve: Boolean) {
        decide(item.id) {
            repo.decideContent(item, approve)
            _state.update {
                // Only the item with the same id and the same kind is removed.
                it.copy(content = it.content.filterNot { c -> c.id == item.id && c.kind == item.kind })
            }
            _messages.trySend(if (approve) "Одобрено" else "Отклонено")
            load(pull = false, quiet = true)  // фоновое подтягивание свежего списка, уже без спиннера
        }
    }

    private fun decide(itemId: String, block: suspend () -> Unit) {
        // One decision per id at a time; the id leaves busy only at the end of the launched block.
        if (itemId in _state.value.busy) return   // реентерабельность — не жать дважды
        viewModelScope.launch {
            _state.update { it.copy(busy = it.busy + itemId) }
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _messages.trySend(humanError(e))
            }
            // Reached after success or an ordinary failure, so the item can be decided again after
            // an error.
            _state.update { it.copy(busy = it.busy - itemId) }
        }
    }
}
