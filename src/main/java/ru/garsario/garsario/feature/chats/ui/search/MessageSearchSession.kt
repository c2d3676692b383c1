/*
 * Runs a debounced server-side message search and publishes its progress as a StateFlow of
 * MessageSearchUiState. onInput and searchNow cancel any running work, then launch runSearch,
 * which fetches the first page and replaces the items. loadMore appends further pages using the
 * nextBefore cursor from the last page. The two Job fields are the shared state that lets a new
 * query stop stale requests.
 */
package ru.garsario.garsario.feature.chats.ui.search

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import ru.garsario.garsario.feature.chats.data.ChatsApi

/**
 * Серверный поиск по сообщениям: идёт за вводом с дебаунсом. Каждое
 * изменение текста отменяет прежние запросы (поиск и подгрузку) и
 * запускает новый. Дальнейшая пагинация идёт по `nextBefore`.
 */
class MessageSearchSession(
    private val api: ChatsApi,
    /** Чат, в котором ищем; может быть null. */
    private val chatId: String?,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(MessageSearchUiState())
    val state: StateFlow<MessageSearchUiState> = _state.asStateFlow()

    private var searchJob: Job? = null
    private var moreJob: Job? = null

    fun onInput(value: String) {
        // The raw input is stored before the length check, so searchNow can reread it later even
        // when it is too short to search.
        _state.update { it.copy(input = value) }
        cancelAll()
        val q = value.trim()
        // After trimming, queries under two characters, such as " a ", never reach the server.
        if (q.length < 2) {
            // Слишком короткий запрос: сбрасываем результаты, флаги и ошибку.
            _state.update {
                it.copy(
                    query = q,
                    items = emptyList(),
                    nextBefore = null,
                    loading = false,
                    loadingMore = false,
                    searched = false,
                    error = null,
                )
            }
            return
        }
        _state.update { it.copy(loading = true, error = null) }
        searchJob = scope.launch {
            // This 500 ms delay is the debounce: typing again within it cancels this job through
            // cancelAll before fetch runs.
            delay(500L)
            runSearch(q)
        }
    }

    /** Немедленный поиск по текущему вводу, без дебаунса. */
    fun searchNow() {
        val q = _state.value.input.trim()
        if (q.length < 2) return
        cancelAll()
        _state.update { it.copy(loading = true, error = null) }
        searchJob = scope.launch { runSearch(q) }
    }

    private suspend fun runSearch(q: String) {
        try {
            val page = fetch(q, before = null)
            _state.update {
                it.copy(
                    query = q,
                    items = page.items,
                    nextBefore = page.nextBefore,
                    loading = false,
                    loadingMore = false,
                    searched = true,
                    error = null,
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation by a newer query ends the coroutine instead of
            // appearing as an error.
            throw e
        } catch (e: Exception) {
            // Ошибка не затирает прежние результаты.
            _state.update {
                it.copy(
                    loading = false,
                    loadingMore = false,
                    error = searchErrorText(e),
                )
            }
        }
    }

    /** Следующая страница с нижней границей истории. */
    fun loadMore() {
        val s = _state.value
        val before = s.nextBefore ?: return
        // Blocks paging while the first page is loading or after an error, and stops two page
        // loads from overlapping.
        if (s.loadingMore || s.loading || s.error != null) return
        _state.update { it.copy(loadingMore = true) }
        moreJob = scope.launch {
            try {
                // Uses the query captured in s, which produced the displayed items, rather than
                // the current input.
                val page = fetch(s.query, before = before)
                _state.update {
                    it.copy(
                        items = it.items + page.items,
                        nextBefore = page.nextBefore,
                        loadingMore = false,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed page load only clears the flag and keeps nextBefore, so calling
                // loadMore again retries the same page.
                _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    private suspend fun fetch(q: String, before: String?): SearchPage =
        SearchPage.fromJson(api.search(q = q, chatId = chatId, before = before))

    private fun cancelAll() {
        // Both jobs are cancelled so that a late page from an earlier query is not appended to the
        // new results.
        searchJob?.cancel()
        moreJob?.cancel()
        searchJob = null
        moreJob = null
    }

}
