package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.settings.data.AppSettings
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusFeedState
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.ui.avatar.AvatarStoryBadges115

@StabilityInferred(parameters = 0)
class StatusesViewModel : ViewModel() {
    private val repo = StatusesRepository()
    private val auth = AuthRepository(isAdminBuild = BuildConfig.VITE_IS_ADMIN)

    // Seen ids are kept per owner; only the current owner's slice is exposed, and it
    // is blanked when the signed-in owner differs.
    private val seenState = AppSession.statusesSeenIds.state

    fun seen(): Set<String> {
        val s = seenState.value
        return if (s.first == me?.id) s.second else emptySet()
    }

    private val reported = ReportedContent(viewModelScope)

    // `_feed` holds the feed; `_viewerItems` is the viewer's own list, kept apart from it.
    private val _feed = MutableStateFlow(StatusFeedState())
    val feed: StateFlow<StatusFeedState> = _feed
    private val _viewerItems = MutableStateFlow<List<StatusItem>>(emptyList())
    val viewerItems: StateFlow<List<StatusItem>> = _viewerItems

    private val _viewerLoading = MutableStateFlow(false)
    val viewerLoading: StateFlow<Boolean> = _viewerLoading

    // Presentation interruptions are counted, so overlapping interruptions compose.
    private val _presentationInterruptions = MutableStateFlow(0)
    internal val presentationInterruptions: StateFlow<Int> = _presentationInterruptions

    internal fun interruptPresentation(): () -> Unit {
        _presentationInterruptions.update { it + 1 }
        // The returned release lambda floors at zero, so an extra call never drives the count
        // negative. For example, two interruptions give 2, and three releases give 1, 0, 0.
        return { _presentationInterruptions.update { n -> (n - 1).coerceAtLeast(0) } }
    }

    // Bumped on every scope change; a feed page fetched under an older epoch is dropped.
    private var epoch = 0L

    // Bumped each time the viewer closes.
    private var viewerGeneration = 0L

    private val _viewerOpen = MutableStateFlow(false)
    val viewerOpen: StateFlow<Boolean> = _viewerOpen

    // Closing the viewer ends its loading state and, when it was showing public stories,
    // returns the repo to the owner's scope and reloads the feed.
    fun setViewerOpen(open: Boolean) {
        _viewerOpen.value = open
        if (!open) {
            viewerGeneration += 1
            _viewerLoading.value = false
            // Only a public viewer session changes scope. The scope is reset before `load`, so the
            // reload fetches the owner's feed.
            if (repo.publicScope) {
                repo.publicScope = false
                _viewerItems.value = emptyList()
                load(initial = false)
            }
        }
    }

    private val _ui = MutableStateFlow(StatusesUiState())
    val ui: StateFlow<StatusesUiState> = _ui
    private val _events = MutableSharedFlow<StatusesEvent>(extraBufferCapacity = 4)
    val events: Flow<StatusesEvent> = _events
    private val _commentEvents = MutableSharedFlow<CommentsEvent>(extraBufferCapacity = 4)
    val commentEvents: Flow<CommentsEvent> = _commentEvents

    // Quiet mode, the settings and the window state are shared through `AppSession`.
    val muted: StateFlow<Boolean> = AppSession.muted
    val settings: StateFlow<AppSettings> = AppSession.settings
    val windowActive: StateFlow<Boolean> = AppSession.windowActive

    private val me: UserModel? get() = auth.state.value.user

    // Drops reported statuses from the viewer list and the feed. Authors of dropped
    // statuses get their cached story badges invalidated.
    private fun dropReported() {
        // The viewer list is filtered always, even when the feed stays unchanged.
        val keys = reported.keys.value
        _viewerItems.update {
            it.filterNot { s -> ReportKeys.key(ReportTargetType.Status, s.id) in keys }
        }
        val cur = _feed.value.items
        val left = cur.filterNot { ReportKeys.key(ReportTargetType.Status, it.id) in keys }
        // Nothing left the feed.
        if (left.size == cur.size) return
        val stories = AvatarStoryBadges115.store.state.value
        // Badges are invalidated only when the badge store has an owner. Each author is
        // invalidated once, even with several dropped statuses.
        stories.owner?.let { owner ->
            val removed = cur.filter { ReportKeys.key(ReportTargetType.Status, it.id) in keys }
                .map { it.author.id }.distinct()
            removed.forEach { authorId ->
                AvatarStoryBadges115.store.invalidate(owner, authorId)
            }
        }
        _feed.update { it.copy(items = left) }
        // The feed shrank, so the current page index is brought back within the new item count.
        _ui.update { it.copy(page = StatusFeedOps.clampPage(it.page, left.size)) }
    }

    fun refresh() = load(initial = false)

    // Switches the repo to public stories and starts a fresh feed; the epoch bump makes
    // any page still in flight from the previous scope foreign.
    fun publicStories() {
        epoch += 1
        repo.publicScope = true
        // The old scope's items are cleared at once, and `loading` is shown until the new feed
        // arrives.
        _feed.value = StatusFeedState(loading = true)
        _viewerItems.value = emptyList()
        _ui.update { it.copy(loading = false, page = 0, notice = null) }
        load(initial = false)
    }

    // The audience applies to the next publish; refused while a draft is pending or the
    // screen is busy.
    fun setStoryAudience(visible: Boolean) {
        if (pending != null || _ui.value.busy != StatusesBusy.Idle) return
        // Only these two audience values are passed to the repo.
        repo.publishAudience = if (visible) "public" else "contacts"
        _ui.update { it.copy(publicAudience = visible) }
    }

    // Opens the author after the one whose story is on screen; false when there is none.
    fun nextStoryAuthor(): Boolean {
        // `page` indexes the viewer list. A page with no item there gives false.
        val cur = _viewerItems.value.getOrNull(_ui.value.page)?.author?.id ?: return false
        val authors = statusAuthors(_feed.value.items)
        // The order comes from the feed's author grouping. An author absent from it gives false.
        val idx = authors.indexOfFirst { it.latest.author.id == cur }
        if (idx < 0) return false
        val next = authors.getOrNull(idx + 1) ?: return false
        openAuthor(next)
        return true
    }

    private fun load(initial: Boolean) {
        // The epoch is captured at launch, not when the page arrives, so a later `publicStories`
        // call makes this page foreign.
        val scope = epoch
        viewModelScope.launch { loadFeedPage(initial, this, scope) }
    }

    private var loadingMore = false
    private var pending: StoryDraft? = null

    fun loadMore() {
        val cur = _feed.value
        // The epoch is captured before the fetch so the page can be checked against a scope change
        // that happens while it is in flight.
        val scope = epoch
        // Only one page fetch runs at a time. An empty feed has nothing to continue from, so it is
        // not extended.
        if (loadingMore || cur.reachedEnd || cur.items.isEmpty()) return
        loadingMore = true
        viewModelScope.launch {
            try {
                // The next page comes from the server cursor; a null cursor or an empty
                // page ends the feed.
                val cursor = repo.nextCursor
                if (cursor == null) {
                    _feed.update { it.copy(reachedEnd = true) }
                } else {
                    val next = repo.feed(cursor)
                    // A scope change during the fetch makes this page foreign.
                    if (scope != epoch) return@launch
                    if (next.isEmpty()) _feed.update { it.copy(reachedEnd = true) }
                    else {
                        _feed.update { it.copy(items = StatusFeedOps.appendPage(it.items, next)) }
                        // In public scope, the viewer list is rebuilt from the whole merged feed,
                        // not just the new page.
                        if (repo.publicScope) replacePublicViewer114(_feed.value.items)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic catch below never swallows it and the
                // coroutine stops as cancelled.
                throw e
            } catch (e: Exception) {
                // A failed page leaves the visible feed as it is.
            } finally {
                // Reset in `finally` so a failed, cancelled or dropped fetch still lets the next
                // `loadMore` call through.
                loadingMore = false
            }
        }
    }

}
