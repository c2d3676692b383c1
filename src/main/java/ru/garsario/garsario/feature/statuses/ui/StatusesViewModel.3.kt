package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusFeedState
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StatusesRepository

class StatusesViewModel(
    private val repo: StatusesRepository,
    private val reported: ReportedContent
) : ViewModel() {
    private val _ui = MutableStateFlow(StatusesUiState())
    private val _viewerItems = MutableStateFlow<List<StatusItem>>(emptyList())
    private val _viewerLoading = MutableStateFlow(false)
    private var epoch = 0L
    private var viewerGeneration = 0L
    private val _feed = MutableStateFlow(StatusFeedState())

    fun onPageSettled(page: Int) {
        _ui.update { it.copy(page = page) }
        if (StatusFeedOps.shouldLoadMore(page, _feed.value.items.size)) loadMore()
    }

    fun onGridNearEnd() = loadMore()

    fun toggleGrid() {
        if (_ui.value.grid) openFeedAt(_ui.value.page)
        else _ui.update { it.copy(grid = true) }
    }

    fun openFeedAt(index: Int) {
        // Opening the feed invalidates any pending author refresh.
        viewerGeneration += 1
        val source = if (_ui.value.grid) _viewerItems.value else _feed.value.items
        val id = source.getOrNull(index)?.id
        // Grid items are already in viewer order; feed items are reordered, then the tapped id is
        // found again, falling back to page 0.
        val ordered = if (_ui.value.grid) source else statusViewerSequence114(source)
        val page = ordered.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: 0
        _viewerItems.value = ordered
        _viewerLoading.value = false
        _ui.update { it.copy(selectedId = ordered.getOrNull(page)?.id, grid = false, page = page) }
    }

        private fun replacePublicViewer114(items: List<StatusItem>) {
                // Keeps the status currently on screen selected after the list is reordered.
                val current = _viewerItems.value.getOrNull(_ui.value.page)?.id
                val ordered = statusViewerSequence114(items)
                _viewerItems.value = ordered
                val page = ordered.indexOfFirst { it.id == current }.takeIf { it >= 0 } ?: 0
                _ui.update { it.copy(page = page, selectedId = ordered.getOrNull(page)?.id) }
        }

        /** Группа статусов автора для открытия с аватара, без скрытых жалобами; при смене аккаунта — отмена. */
        internal suspend fun avatarAuthor(authorId: String): StatusAuthorGroup? {
                require(authorId.isNotBlank())
                // With no signed-in account the call is cancelled rather than returning null.
                val owner = getMe()?.id ?: throw CancellationException("Account unavailable")
                val session = epoch
                val raw = repo.byAuthor(authorId)
                // Re-checked after the suspending call because the account or epoch may change
                // while the request runs.
                if (session != epoch || getMe()?.id != owner) throw CancellationException("Account changed")
                require(raw.all { it.author.id == authorId && it.id.isNotBlank() }) { "Invalid author statuses" }
                val hidden = reported.keys.value
                val safe = raw.filter {
                        it.author.id == authorId &&
                                ReportKeys.key(ReportTargetType.Status, it.id) !in hidden
                }
                return statusAuthors(safe).firstOrNull { it.key == authorId }
        }

        /**
         * Открывает просмотр статусов автора. При refresh догружает свежие статусы;
         * ошибка загрузки оставляет уже показанные.
         */
        internal fun openAuthor(group: StatusAuthorGroup, refresh: Boolean) {
                // Taking a new generation makes any refresh still in flight from an earlier open
                // discard its result.
                val request = ++viewerGeneration
                _viewerItems.value = group.items
                val first = group.firstUnread(seen())
                _ui.update {
                        val page = group.items.indexOf(first)
                        it.copy(
                                grid = false,
                                page = page,
                                selectedId = first.id
                        )
                }

                val revision = epoch
                // Loading runs only when a refresh is asked for and the author has an id.
                _viewerLoading.value = refresh && group.latest.author.id.isNotBlank()
                if (_viewerLoading.value) viewModelScope.launch {
                        try {
                                val raw = repo.byAuthor(group.latest.author.id)
                                // Drop the result if the epoch moved or another open started while
                                // loading, so stale statuses never replace the current viewer.
                                if (revision != epoch || request != viewerGeneration) return@launch
                                val hidden = reported.keys.value
                                val safe = raw.filterNot { ReportKeys.key(ReportTargetType.Status, it.id) in hidden }
                                // If every fetched status is hidden by reports, the already shown
                                // items stay as they are.
                                val fresh = statusAuthors(safe).firstOrNull() ?: return@launch
                                val unread = StatusAuthorGroup(group.key, fresh.items).firstUnread(seen()).id
                                _viewerItems.value = fresh.items
                                _ui.update { ui ->
                                        val page = fresh.items.indexOfFirst { it.id == unread }.coerceAtLeast(0)
                                        ui.copy(
                                                page = page,
                                                selectedId = unread
                                        )
                                }
                        } catch (e: CancellationException) {
                                // Cancellation is rethrown so the coroutine still stops; otherwise
                                // the generic catch below would swallow it and show a toast.
                                throw e
                        } catch (_: Exception) {
                                if (revision == epoch && request == viewerGeneration) toast("Не удалось обновить статусы автора. Показываем уже загруженные")
                        } finally {
                                // Only the newest request may clear the flag; an older one
                                // finishing late must not hide the spinner of a newer load.
                                if (revision == epoch && request == viewerGeneration) _viewerLoading.value = false
                        }
                }
        }

}
