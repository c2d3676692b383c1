package ru.garsario.garsario.feature.calls.log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.feature.contacts.data.ContactNames

/** Журнал звонков. Пейджинг — курсор: [load] первая страница (ретрай со сбросом), [loadMore] следующие
 *  страницы по `nextBefore`. [call] — перезвонить: тот же тип (аудио/видео) в тот же чат через [CallApi].
 *  Single-flight [requestId] — устаревший запрос не затирает более новый. Имена из [contactNames]
 *  подмешиваются в [state] через [combine]. */
class CallsLogViewModel @Inject constructor(
    private val repo: CallsLogRepository,
    private val calls: CallApi,
    // null — имена просто не подставляются.
    private val contactNames: ContactNames? = null,
) : ViewModel() {

    data class UiState(
        val items: List<CallLogEntry> = emptyList(),
        val nextBefore: String? = null,
        val loading: Boolean = true,
        val loadingMore: Boolean = false,
        val refreshing: Boolean = false,
        val error: String? = null,
    ) {
        /**
         * A null cursor means no older pages remain.
         */
        val hasMore get() = nextBefore != null
    }

    private var requestId = 0
    private val _state = MutableStateFlow(UiState())

    /** Подписи `chatTitle` (для личного чата) и `callerName` подменяются именами из [ContactNames]
     *  (id → отображаемое имя). combine с [_state] → при приходе имён список обновляется. Нет имени →
     *  остаётся значение с сервера. */
    val state: StateFlow<UiState> = combine(
        _state,
        contactNames?.names ?: MutableStateFlow(emptyMap()),
    ) { s, names ->
        s.copy(items = s.items.map { e ->
            e.copy(
                // Для личного чата заголовок — имя собеседника по peerId, иначе серверный chatTitle.
                // Для группового chatTitle — название группы, его не подменяем; имя звонившего
                // подставляем только в `callerName`.
                chatTitle = if (e.isDirect) names[e.peerId] ?: e.chatTitle else e.chatTitle,
                callerName = names[e.callerId] ?: e.callerName,
            )
        })
    }.stateIn(viewModelScope, SharingStarted.Eagerly, _state.value)

    init { load() }

    /** Первая страница (сброс). Пока список пуст, сначала показываем сохранённую первую страницу из
     *  репозитория, затем грузим из сети. При сетевой ошибке с непустым списком ошибку не показываем. */
    fun load() {
        // Each new id makes results of earlier load, refresh and loadMore calls stale; they are
        // checked against requestId before writing.
        val id = ++requestId
        // Индикатор загрузки — только если показывать нечего.
        _state.update { it.copy(loading = it.items.isEmpty(), error = null) }
        viewModelScope.launch {
            // Сбой чтения сохранённой страницы не мешает загрузке из сети ниже.
            if (_state.value.items.isEmpty()) {
                runCatching { repo.savedFirstPage() }.getOrNull()
                    ?.takeIf { it.items.isNotEmpty() }
                    ?.let { saved ->
                        if (id == requestId && _state.value.items.isEmpty()) {
                            _state.value = UiState(items = saved.items, nextBefore = saved.nextBefore, loading = false)
                        }
                    }
            }
            try {
                val page = repo.history()
                if (id != requestId) return@launch
                // Replaces the whole state: pages appended by loadMore are dropped, and error and
                // refreshing reset to defaults.
                _state.value = UiState(items = page.items, nextBefore = page.nextBefore, loading = false)
                // Сервер не прислал missedUnseen — запрашиваем пропущенные отдельно.
                if (page.missedUnseen == null) repo.refreshMissed()
            } catch (e: CancellationException) {
                // Rethrown so cancelling viewModelScope still stops the coroutine; the catch-all
                // below would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                // A stale request does not clear the flags of a newer one.
                if (id != requestId) return@launch
                _state.update { st -> st.copy(
                    loading = false, loadingMore = false, refreshing = false,
                    error = if (st.items.isEmpty())
                        "Не удалось загрузить журнал звонков.\nПроверьте подключение к интернету."
                    else null,
                ) }
            }
        }
    }

    /** Pull-to-refresh: перечитать первую страницу; новый [requestId] отменяет результаты прежних
     *  запросов. Индикатор — только `refreshing`; при ошибке сбрасывается только он. */
    fun refresh() {
        val id = ++requestId
        _state.update { it.copy(refreshing = true) }
        viewModelScope.launch {
            try {
                val page = repo.history()
                if (id != requestId) return@launch
                // refreshing defaults to false, so a fresh UiState also ends the indicator.
                _state.value = UiState(items = page.items, nextBefore = page.nextBefore, loading = false)
                if (page.missedUnseen == null) repo.refreshMissed()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Items and any error stay as they were; only the indicator is cleared.
                if (id == requestId) _state.update { it.copy(refreshing = false) }
            }
        }
    }

    /** Следующая (более старая) страница по `nextBefore`. No-op без курсора, пока идёт загрузка или
     *  есть ошибка. Результат применяется, только если с тех пор не было нового [load]/[refresh]. */
    fun loadMore() {
        val cursor = _state.value.nextBefore ?: return
        // After a failed first load, pagination stays blocked until load clears the error.
        if (_state.value.loadingMore || _state.value.loading || _state.value.error != null) return
        // Only reads the counter, so loadMore never cancels a running load or refresh, but any
        // later load or refresh makes this page's result be discarded.
        val id = requestId
        _state.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                val page = repo.history(cursor)
                if (id != requestId) return@launch
                // Appends older entries, e.g. 20 + 20 gives 40 items; a null nextBefore turns
                // hasMore off.
                _state.update { it.copy(
                    items = it.items + page.items, nextBefore = page.nextBefore, loadingMore = false,
                ) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (id == requestId) _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    /** Перезвонить по строке: тот же тип (аудио/видео) в тот же чат; `isDirect` пробрасывается в
     *  [CallApi]. Без заголовка — «Звонок». */
    fun call(e: CallLogEntry) {
        calls.startCall(e.chatId, e.chatTitle ?: "Звонок", e.video, e.isDirect)
    }

    fun refreshMissed() = repo.refreshMissed()
}
