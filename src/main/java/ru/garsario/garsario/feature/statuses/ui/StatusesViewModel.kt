/*
 * Runs the statuses tab. It holds the feed, the viewer list, the UI state and one-shot events as
 * flows, and on creation starts background jobs that remove expired items, follow account changes,
 * socket notices, counter refreshes and reports. Feed paging and viewer refreshes record epoch or
 * viewerGeneration before they suspend, and discard their result if that value has changed by the
 * time it returns. Publishing has two steps: onPicked or onEditedPhoto build a StoryDraft into
 * pending while busy is Preparing, then onCaption uploads it while busy is Uploading, re-checking
 * the captured account session between network calls. Likes, comments, deletes and shares update
 * both the feed and the open comments sheet through patch and updateComments, and report failures
 * as toasts or comment events.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthState
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatOutbox
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.settings.data.AppSettings
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.feature.shell.HomeTabs
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusFeedState
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.media.StatusMedia
import ru.garsario.garsario.feature.statuses.media.StatusVideoCompressor
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import retrofit2.HttpException
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.statuses.data.StatusComment
import ru.garsario.garsario.feature.statuses.data.StoryPublicationUnconfirmed
import ru.garsario.garsario.feature.statuses.data.storyPublicationError
import ru.garsario.garsario.feature.statuses.media.CompressLevel
import ru.garsario.garsario.ui.avatar.AvatarStoryBadges
import ru.garsario.garsario.ui.avatar.StoryBadgeOwner

/** ViewModel вкладки «Статусы». */
class StatusesViewModel @Inject constructor(
    internal val repo: StatusesRepository,
    private val auth: AuthRepository,
    appSettings: AppSettingsRepository,
    private val localSettings: LocalSettings,
    private val chatList: ChatListRepository,
    private val outbox: ChatOutbox,
    internal val media: StatusMedia,
    private val compressor: StatusVideoCompressor,
    socket: SocketService,
    private val reported: ReportedContent,
    visibility: AppVisibility,
    val contactNames: ContactNames,
    tabs: HomeTabs,
) : ViewModel() {
    /** Активная вкладка home-shell. */
    val currentTab: StateFlow<HomeTab> = tabs.current
    val currentUser: StateFlow<AuthState> = auth.state
    /** Просмотренные статусы хранятся локально. */
    val seenOwner: StateFlow<String?> = localSettings.statusesSeenOwner
    val seenIds: StateFlow<Set<String>> = localSettings.statusesSeen
    /** Владелец и набор просмотренных статусов вместе. */
    val seenState: StateFlow<Pair<String?, Set<String>>> = localSettings.statusesSeenState
    /** Статусы, открытые в просмотрщике. */
    internal val _viewerItems = MutableStateFlow<List<StatusItem>>(emptyList())
    /**
     * Written by openAuthor, openFeedAt, replacePublicViewer, publicStories, setViewerOpen and
     * dropFromViewer; ui.page is an index into this list, so every writer also sets page.
     */
    val viewerItems: StateFlow<List<StatusItem>> = _viewerItems.asStateFlow()
    internal val _viewerLoading = MutableStateFlow(false)
    /**
     * True only while openAuthor's background refresh runs. It is cleared by setViewerOpen(false),
     * by openFeedAt, or by the refresh itself if that refresh is still the current request.
     */
    val viewerLoading: StateFlow<Boolean> = _viewerLoading.asStateFlow()
    /**
     * Number of interruptions not yet released; zero means presentation may run. It changes only
     * through interruptPresentation and the release lambda it returns.
     */
    private val _presentationInterruptions = MutableStateFlow(0)
    val presentationInterruptions: StateFlow<Int> = _presentationInterruptions.asStateFlow()

    /**
     * Taken from the signed-in user when the ViewModel is built.
     */
    internal var owner: String? = auth.state.value.user?.id
    /**
     * Async work captures this value before suspending and drops its result if it differs
     * afterwards; publicStories increments it so that pages from the earlier scope are ignored.
     */
    internal var epoch = 0L
    /**
     * Incremented whenever the viewer content is replaced or closed, so that an openAuthor refresh
     * started earlier no longer applies its result.
     */
    private var viewerGeneration = 0L

    internal val _feed = MutableStateFlow(StatusFeedState())
    /**
     * Read-only view of the feed; paging, expiry, reports, deletes, likes and publishing all write
     * through _feed.update.
     */
    val feed: StateFlow<StatusFeedState> = _feed.asStateFlow()
    internal val _ui = MutableStateFlow(StatusesUiState())
    /**
     * Read-only view of the UI state; page, grid, focusId, busy, share, comments and the caption
     * fields all live here.
     */
    val ui: StateFlow<StatusesUiState> = _ui.asStateFlow()

    /**
     * Buffered channel written with trySend in toast, so a full buffer drops a toast instead of
     * suspending the caller; receiveAsFlow hands each event to a single collector.
     */
    private val _events = Channel<StatusesEvent>(Channel.BUFFERED)
    val events: Flow<StatusesEvent> = _events.receiveAsFlow()
    /** События комментариев. */
    private val _commentEvents = Channel<CommentsEvent>(Channel.BUFFERED)
    /**
     * openComments drains leftover events from this channel before it opens a new sheet, so an old
     * error is not shown against the new status.
     */
    val commentEvents: Flow<CommentsEvent> = _commentEvents.receiveAsFlow()

    val muted: StateFlow<Boolean> = localSettings.statusesMuted
    val settings: StateFlow<AppSettings> = appSettings.state

    /** Приложение на переднем плане. */
    val windowActive: StateFlow<Boolean> = visibility.foreground

    /** Открыт ли просмотрщик. */
    internal val _viewerOpen = MutableStateFlow(false)
    val viewerOpen: StateFlow<Boolean> = _viewerOpen.asStateFlow()

    /**
     * Stops loadMore from starting a second page request while one is in flight; the request's
     * finally block resets it.
     */
    private var loadingMore = false

    /**
     * Re-read on every access, so checks made after a suspension see the account that is current
     * at that moment.
     */
    private val me: UserModel? get() = auth.state.value.user
    /** Собранный, но ещё не отправленный статус. */
    internal var pending: StoryDraft? = null
    /** Текущая подготовка черновика. */
    var preparingDraft: Any? = null
    /**
     * With one slot of extra buffer, tryEmit calls from socket events do not suspend; the debounce
     * in init collapses them into one refresh.
     */
    internal val ownCountersChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    init {
        // Раз в секунду вычищаем протухшие статусы из ленты и из просмотрщика.
        viewModelScope.launch {
            // The loop ends when viewModelScope is cancelled in onCleared, because isActive turns
            // false and delay throws.
            while (isActive) {
                kotlinx.coroutines.delay(1_000)
                val now = java.time.Instant.now()
                // Items with no expiresAt never expire here.
                dropFromViewer { it.expiresAt?.isAfter(now) == false }
                // The feed keeps items that have no expiresAt (the Elvis true), just as the viewer
                // filter does.
                _feed.update { s -> s.copy(items = s.items.filter { it.expiresAt?.isAfter(now) ?: true }) }
            }
        }
        // Stale media files are cleared before the first load and before any draft can be
        // prepared.
        media.dropStale()
        // The initial load uses the epoch value at construction, which is 0.
        load(true)
        // Смена аккаунта.
        viewModelScope.launch { auth.state.collect(OwnerChangeCollector(this@StatusesViewModel)) }
        // Уведомления о лайках и комментариях помечают, что счётчики своих статусов изменились.
        viewModelScope.launch { collectSocketEvents(socket, this@StatusesViewModel) }
        // Изменения счётчиков своих статусов обрабатываются не чаще раза в секунду.
        viewModelScope.launch {
            // A burst of events within one second gives a single refresh. A stream arriving more
            // often than once a second keeps postponing it.
            ownCountersChanged.debounce(LIVE_DEBOUNCE_MS).collect(RefreshOwnCountersCollector(this@StatusesViewModel))
        }
        // Скрываем статусы, на которые пожаловались.
        viewModelScope.launch { reported.keys.collect(ReportedDropCollector(this@StatusesViewModel)) }
    }

    // Seen ids are kept per owner; only the current owner's slice is exposed, and it
    // is blanked when the signed-in owner differs.
    fun seen(): Set<String> {
        // Example: if the stored state is ("u1", {a, b}) and the signed-in user is u2, this
        // returns an empty set, so u1's seen marks never dim u2's rings.
        val s = seenState.value
        return if (s.first == me?.id) s.second else emptySet()
    }


    // Presentation interruptions are counted, so overlapping interruptions compose.
    internal fun interruptPresentation(): () -> Unit {
        // Each call increments the count and returns its own release. Two overlapping
        // interruptions give 2, and presentation resumes only after both are released;
        // coerceAtLeast keeps extra releases from going below 0.
        _presentationInterruptions.update { it + 1 }
        return { _presentationInterruptions.update { n -> (n - 1).coerceAtLeast(0) } }
    }


    // Closing the viewer ends its loading state and, when it was showing public stories,
    // returns the repo to the owner's scope and reloads the feed.
    fun setViewerOpen(open: Boolean) {
        // The flag is set before the cleanup below, so observers see the viewer closed even while
        // the reload starts.
        _viewerOpen.value = open
        if (!open) {
            // Incrementing the generation makes any running openAuthor refresh drop its result
            // instead of refilling a viewer that is now closed.
            viewerGeneration += 1
            _viewerLoading.value = false
            // Public scope is left only here and is entered only in publicStories; its viewer list
            // is cleared because it came from the public feed.
            if (repo.publicScope) {
                repo.publicScope = false
                _viewerItems.value = emptyList()
                load(initial = false)
            }
        }
    }

    // Drops statuses from the viewer list. If the viewer shows 3 items on page 2 and item 0 goes,
    // the current item moves to index 1, so page becomes 1; page is clamped against the shorter
    // list only when the current item itself went. UI state is touched only when something went,
    // so the expiry sweep does not rewrite page every second.
    private fun dropFromViewer(gone: (StatusItem) -> Boolean) {
        val cur = _viewerItems.value
        // If page is out of range, curId is null, nothing matches it, and the page is clamped to
        // the shorter list.
        val curId = cur.getOrNull(_ui.value.page)?.id
        val after = cur.filterNot(gone)
        if (after.size == cur.size) return
        _viewerItems.value = after
        _ui.update { s ->
            val stay = after.indexOfFirst { it.id == curId }
            s.copy(page = if (stay >= 0) stay else StatusFeedOps.clampPage(s.page, after.size))
        }
    }

    // Drops reported statuses from the viewer list and the feed. Authors of dropped
    // statuses get their cached story badges invalidated.
    internal fun dropReported() {
        // The viewer list is filtered always, even when the feed stays unchanged.
        val keys = reported.keys.value
        dropFromViewer { ReportKeys.key(ReportTargetType.Status, it.id) in keys }
        val cur = _feed.value.items
        val left = cur.filterNot { ReportKeys.key(ReportTargetType.Status, it.id) in keys }
        // Nothing left the feed.
        if (left.size == cur.size) return
        // When the badge store has no owner, invalidation is skipped but the feed is still
        // filtered below.
        val stories = AvatarStoryBadges.store.state.value
        stories.owner?.let { owner ->
            val removed = cur.filter { ReportKeys.key(ReportTargetType.Status, it.id) in keys }
                .map { it.author.id }.distinct()
            // distinct() makes an author with several reported statuses invalidate their badge
            // only once.
            removed.forEach { authorId ->
                AvatarStoryBadges.store.invalidate(owner, authorId)
            }
        }
        // The feed is written last, after the badge invalidation that used the unfiltered list.
        _feed.update { it.copy(items = left) }
    }

    /**
     * A non-initial reload that uses the current epoch.
     */
    fun refresh() = load(initial = false)

    // Switches the repo to public stories and starts a fresh feed; the epoch bump makes
    // any page still in flight from the previous scope foreign.
    fun publicStories() {
        epoch += 1
        repo.publicScope = true
        // The feed is reset to an empty loading state before the load, so items from the earlier
        // scope are never shown next to public ones.
        _feed.value = StatusFeedState(loading = true)
        _viewerItems.value = emptyList()
        // Page resets to 0 to match the emptied viewer list.
        _ui.update { it.copy(page = 0) }
        load(initial = false)
    }

    // The audience applies to the next publish; refused while a draft is pending or the
    // screen is busy.
    fun setStoryAudience(visible: Boolean) {
        // Changing the audience is ignored while a draft is pending or busy; prepareDraft stores
        // the audience in the draft, so a change now would not reach it.
        if (pending != null || _ui.value.busy != StatusesBusy.Idle) return
        // These audience strings are sent as is; prepareDraft copies the current value into
        // StoryDraft.audience.
        repo.publishAudience = if (visible) "public" else "contacts"
        _ui.update { it.copy(publicAudience = visible) }
    }

    // Opens the author after the one whose story is on screen; false when there is none.
    fun nextStoryAuthor(): Boolean {
        // Returns false when the viewer is empty or page is out of range.
        val cur = _viewerItems.value.getOrNull(_ui.value.page)?.author?.id ?: return false
        val authors = statusAuthors(_feed.value.items)
        // Example: feed authors [A, B, C] while viewing B's story gives idx 1, and C opens with a
        // refresh; viewing C gives idx 2, getOrNull(3) is null, and the result is false.
        val idx = authors.indexOfFirst { it.latest.author.id == cur }
        if (idx < 0) return false
        val next = authors.getOrNull(idx + 1) ?: return false
        openAuthor(next, refresh = true)
        return true
    }

    internal fun load(initial: Boolean) {
        // The epoch is captured on the calling thread before launch, so loadStatuses can tell
        // whether the scope changed during its requests.
        val scope = epoch
        viewModelScope.launch { loadStatuses(initial, this@StatusesViewModel, scope) }
    }


    fun loadMore() {
        val cur = _feed.value
        val scope = epoch
        // No request is made while one is in flight, once the end is reached, or while the feed is
        // empty, because an empty feed is still waiting for its first load.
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
                    // When the scope differs after this returns, the early return skips all
                    // updates but finally still clears loadingMore.
                    val next = repo.feed(cursor)
                    // A scope change during the fetch makes this page foreign.
                    if (scope != epoch) return@launch
                    if (next.isEmpty()) _feed.update { it.copy(reachedEnd = true) }
                    else {
                        _feed.update { it.copy(items = StatusFeedOps.appendPage(it.items, next)) }
                        // In public scope the viewer list is built from the whole feed, so swiping
                        // through public stories continues into the new page while the current
                        // story stays on screen.
                        if (repo.publicScope) replacePublicViewer(_feed.value.items)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine actually stops; only other failures
                // are swallowed.
                throw e
            } catch (e: Exception) {
                // A failed page leaves the visible feed as it is.
            } finally {
                // Runs on success, failure, cancellation and the foreign-scope return alike, so
                // paging can never stay blocked.
                loadingMore = false
            }
        }
    }


    fun onPageSettled(page: Int) {
        // The page is stored before the check, so a loadMore triggered here sees the latest
        // position.
        _ui.update { it.copy(page = page) }
        // Whether this page is close enough to the end is decided by StatusFeedOps.shouldLoadMore
        // from the page and the feed size.
        if (StatusFeedOps.shouldLoadMore(page, _feed.value.items.size)) loadMore()
    }

    /**
     * The grid shares the feed's paging guard in loadMore.
     */
    fun onGridNearEnd() = loadMore()

    fun toggleGrid() {
        // Leaving the grid opens the viewer at the stored page; entering the grid changes only the
        // flag.
        if (_ui.value.grid) openFeedAt(_ui.value.page)
        else _ui.update { it.copy(grid = true) }
    }

    fun openFeedAt(index: Int) {
        // Incrementing the generation cancels, in effect, any openAuthor refresh still running for
        // the previous viewer content.
        viewerGeneration += 1
        // In grid mode the index refers to the viewer list shown as a grid; otherwise it refers to
        // the feed.
        val source = if (_ui.value.grid) _viewerItems.value else _feed.value.items
        val id = source.getOrNull(index)?.id
        val ordered = if (_ui.value.grid) source else statusViewerSequence(source)
        // The tapped item is found by id because statusViewerSequence can reorder the feed;
        // example: feed index 2 may land at index 5 of ordered, giving page 5. A missing id falls
        // back to 0.
        val page = ordered.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: 0
        _viewerItems.value = ordered
        _viewerLoading.value = false
        // focusId asks the UI to scroll to the chosen story; onFocused clears it afterwards.
        _ui.update { it.copy(focusId = ordered.getOrNull(page)?.id, grid = false, page = page) }
    }

        internal fun replacePublicViewer(items: List<StatusItem>) {
                // The id of the story on screen is taken before the list is replaced, so the page
                // can follow that story to its new index.
                val current = _viewerItems.value.getOrNull(_ui.value.page)?.id
                val ordered = statusViewerSequence(items)
                _viewerItems.value = ordered
                // If the current story is no longer in the rebuilt list, the viewer falls back to
                // page 0.
                val page = ordered.indexOfFirst { it.id == current }.takeIf { it >= 0 } ?: 0
                _ui.update { it.copy(page = page, focusId = ordered.getOrNull(page)?.id) }
        }

        /** Группа статусов автора для открытия с аватара, без скрытых жалобами; при смене аккаунта — отмена. */
        internal suspend fun avatarAuthor(authorId: String): StatusAuthorGroup? {
                // A blank authorId throws IllegalArgumentException before any request is made.
                require(authorId.isNotBlank())
                // Having no signed-in user is reported as cancellation, the same way as a
                // mid-request account change.
                val owner = me?.id ?: throw CancellationException("Account unavailable")
                val session = epoch
                val raw = repo.byAuthor(authorId)
                // Both the epoch and the user id are checked again after the request, because
                // either can change while it is suspended.
                if (session != epoch || me?.id != owner) throw CancellationException("Account changed")
                // A single status from another author or with a blank id rejects the whole
                // response instead of filtering it.
                require(raw.all { it.author.id == authorId && it.id.isNotBlank() }) { "Invalid author statuses" }
                val hidden = reported.keys.value
                val safe = raw.filter {
                        it.author.id == authorId &&
                                ReportKeys.key(ReportTargetType.Status, it.id) !in hidden
                }
                // Returns null when nothing remains after hiding reported statuses or when no
                // group has this author's key.
                return statusAuthors(safe).firstOrNull { it.key == authorId }
        }

        /**
         * Открывает просмотр статусов автора. При refresh догружает свежие статусы;
         * ошибка загрузки оставляет уже показанные.
         */
        internal fun openAuthor(group: StatusAuthorGroup, refresh: Boolean = true) {
                // Captured as this call's generation; the refresh below applies its result only if
                // no later viewer change has incremented it.
                val request = ++viewerGeneration
                // The cached group is shown at once; the refresh below may replace it.
                _viewerItems.value = group.items
                // The page opens on the first story not in seen(), as chosen by firstUnread.
                val first = group.firstUnread(seen())
                _ui.update {
                        val page = group.items.indexOf(first)
                        it.copy(
                                grid = false,
                                page = page,
                                focusId = first.id
                        )
                }

                val revision = epoch
                // The refresh runs only when requested and when the group has a real author id to
                // fetch.
                _viewerLoading.value = refresh && group.latest.author.id.isNotBlank()
                if (_viewerLoading.value) viewModelScope.launch {
                        try {
                                val raw = repo.byAuthor(group.latest.author.id)
                                // A result that arrives after a scope change or a newer viewer
                                // request is discarded.
                                if (revision != epoch || request != viewerGeneration) return@launch
                                val hidden = reported.keys.value
                                // Reported statuses are filtered with the keys current when the
                                // response arrives.
                                val safe = raw.filterNot { ReportKeys.key(ReportTargetType.Status, it.id) in hidden }
                                // An empty filtered result keeps the stories already shown.
                                val fresh = statusAuthors(safe).firstOrNull() ?: return@launch
                                // The unread story is recomputed against the fresh items under the
                                // original group key.
                                val unread = StatusAuthorGroup(group.key, fresh.items).firstUnread(seen()).id
                                _viewerItems.value = fresh.items
                                _ui.update { ui ->
                                        val page = fresh.items.indexOfFirst { it.id == unread }.coerceAtLeast(0)
                                        ui.copy(
                                                page = page,
                                                focusId = unread
                                        )
                                }
                        } catch (e: CancellationException) {
                                throw e
                        } catch (_: Exception) {
                                // The toast is shown only when this request is still current, so a
                                // stale failure stays silent.
                                if (revision == epoch && request == viewerGeneration) toast("Не удалось обновить статусы автора. Показываем уже загруженные")
                        } finally {
                                // Only the current request clears the loading flag; otherwise a
                                // stale finally would turn off the spinner of a newer request.
                                if (revision == epoch && request == viewerGeneration) _viewerLoading.value = false
                        }
                }
        }


    fun onFocused() {
        // Called once the UI has scrolled to focusId, so the same scroll is not repeated.
        _ui.update { it.copy(focusId = null) }
    }
    /** Глобальный mute статусов (локально). */
    fun toggleMute() {
        // The setting is written from the current value of muted; the flow updates when the write
        // reaches storage.
        viewModelScope.launch { localSettings.setStatusesMuted(!muted.value) }
    }

    // ── Действия ─────────────────────────────────────────────────────────────

    fun toggleLike(item: StatusItem) {
        viewModelScope.launch {
            try {
                // Not optimistic: the feed and the comments sheet change only after the server
                // returns the new like count and state.
                val r = repo.toggleLike(item.id)
                patch(item.id) {
                    it.copy(likes = r.likes, likedByMe = r.liked)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast("Не вышло: ${failText(e)}")
            }
        }
    }

    /** Просмотрено: локально гасим кольцо аватара (+ просмотры у автора на сервере). */
    fun markViewed(item: StatusItem) {
        // Without a signed-in user, nothing is marked.
        val owner = me?.id ?: return
        val ownerEpoch = epoch
        viewModelScope.launch {
            // The lambda lets markStatusSeen skip the write if the account or epoch changed before
            // it runs.
            localSettings.markStatusSeen(owner, item.id) {
                epoch == ownerEpoch && me?.id == owner
            }
            // The badge is marked under the owner together with the epoch of the current profile
            // session.
            if (epoch == ownerEpoch && me?.id == owner) {
                val session = auth.captureProfileSession()
                AvatarStoryBadges.store.markSeen(
                    StoryBadgeOwner(owner, session.epoch),
                    item.author.id,
                    item.id,
                )
            }
            if (epoch != ownerEpoch || me?.id != owner) return@launch
            // The server is told about views only for other people's statuses.
            if (!item.mine) repo.view(item.id)
        }
    }

    /**
     * Deletion is allowed only for the user's own statuses.
     */
    fun canDelete(item: StatusItem): Boolean = item.mine

    fun delete(item: StatusItem) {
        viewModelScope.launch {
            try {
                // Local state changes only after the server confirms removal; a failure leaves
                // everything visible and shows a toast.
                repo.remove(item.id)
                // The author's cached badge is invalidated so the avatar ring reflects the
                // deletion.
                AvatarStoryBadges.store.state.value.owner
                    ?.let { AvatarStoryBadges.store.invalidate(it, item.author.id) }
                // The viewer is updated first so its page can follow the current story before the
                // feed changes.
                dropFromViewer { it.id == item.id }
                _feed.update { state ->
                    state.copy(items = StatusFeedOps.remove(state.items, item.id))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast("Не удалось удалить: ${failText(e)}")
            }
        }
    }


    fun requestShare(item: StatusItem) {
        // Защищённую (protectedMedia) историю в чат не пересылаем.
        if (item.protectedMedia) {
            toast("Эту историю нельзя скопировать в чат: доступ защищён")
            return
        }
        viewModelScope.launch {
            // System chats are never offered as targets.
            var chats = chatList.current.value.filter { !it.isSystem }
            if (chats.isEmpty()) {
                // With an empty cache, the list is refreshed and the code waits for the first
                // emission of chatList.chats.
                chatList.refresh()
                chats = chatList.chats.first().filter { !it.isSystem }
            }
            if (chats.isEmpty()) {
                toast("Нет чатов для отправки")
                return@launch
            }
            // The dialog opens only when at least one chat is available.
            _ui.update { it.copy(share = ShareRequest(item, chats)) }
        }
    }

    fun dismissShare() {
        _ui.update { it.copy(share = null) }
    }

    /**
     * Переслать историю в чат: одно вложение (картинка/видео) + подпись,
     * через outbox. Закрываем диалог сразу (оптимистично).
     */
    fun share(item: StatusItem, chat: ChatSummary) {
        // Защита от прямого вызова мимо requestShare: защищённую историю в чат не шлём.
        if (item.protectedMedia) {
            toast("Копирование защищённой истории недоступно")
            return
        }
        // The dialog closes before the enqueue, so a failure is reported only by the toast.
        _ui.update { it.copy(share = null) }
        viewModelScope.launch {
            try {
                // The asset URL is in videoUrl for photos too, because createStory receives the
                // uploaded photo URL in that field.
                val attachment = Attachment(
                    kind = if (item.isPhoto) "image" else "video",
                    url = item.videoUrl,
                    // У фото длительности нет.
                    durationMs = if (item.isPhoto) null else item.durationMs
                )
                // Sending goes through the chat outbox; the success toast means the outbox
                // accepted the message.
                outbox.enqueueAttachments(chat.id, listOf(attachment), item.cleanCaption)
                toast("Отправлено: ${chat.title ?: "чат"}")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast("Не удалось отправить: " + failText(e))
            }
        }
    }

    fun openComments(item: StatusItem) {
        // Сбрасываем события, оставшиеся от прошлого открытия.
        while (_commentEvents.tryReceive().isSuccess) { /* drain */ }
        // Each opening starts from a fresh CommentsState for this item, which drops any list from
        // a previous status.
        _ui.update { it.copy(comments = CommentsState(item = item)) }
        viewModelScope.launch {
            // Кэш — сразу, и только если список ещё пуст.
            var shownSaved = false
            // A failed cache read counts as no cache.
            val saved = runCatching { repo.savedComments(item.id) }.getOrNull()
            if (!saved.isNullOrEmpty()) {
                shownSaved = true
                // The cache is applied only while the list is still empty, so it never replaces a
                // list that is already there.
                updateComments(item.id) {
                    if (it.items.isEmpty()) {
                        it.copy(loading = false, items = saved)
                    } else {
                        it
                    }
                }
            }
            // Сеть — свежий список. Если кэш уже показали, ошибку не шлём,
            // только гасим спиннер. Без кэша — сообщение об ошибке.
            try {
                val list = repo.comments(item.id)
                // The network result replaces the list, including any cached entries.
                updateComments(item.id) { it.copy(loading = false, items = list) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The spinner stops even on failure; updateComments ignores the change if the
                // sheet was closed or switched.
                updateComments(item.id) { it.copy(loading = false) }
                if (!shownSaved) {
                    _commentEvents.trySend(CommentsEvent.Message(
                        commentError(e, "Не получилось загрузить комментарии")
                    ))
                }
            }
        }
    }

    fun closeComments() {
        _ui.update { it.copy(comments = null) }
    }

    fun sendComment(text: String) {
        val c = _ui.value.comments ?: return
        // Text is trimmed before sending, so whitespace alone is not sent.
        val clean = text.trim()
        // Sending is rejected when empty or while a previous send is in flight; the flag below is
        // set before launch, so a quick second tap is ignored.
        if (clean.isEmpty() || c.sending) return
        val id = c.item.id
        updateComments(id) { it.copy(sending = true) }
        viewModelScope.launch {
            try {
                // The server returns the created comment, which is added to the end of the list.
                val added = repo.addComment(id, clean)
                var count = 0
                updateComments(id) { s ->
                    s.copy(items = s.items + added).also { count = it.items.size }
                }
                // Keep the counter on the status card in step with the comment list.
                patch(id) { it.copy(comments = count) }
                // Sent lets the UI clear the input only after success.
                _commentEvents.trySend(CommentsEvent.Sent)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _commentEvents.trySend(
                    CommentsEvent.Message(commentError(e, "Комментарий не отправился, попробуйте ещё раз"))
                )
            } finally {
                // sending is cleared on every path, so the input does not stay locked.
                updateComments(id) { it.copy(sending = false) }
            }
        }
    }

    fun canDeleteComment(c: StatusComment): Boolean {
        val me = me ?: return false
        // Admins can delete any comment; other users only their own.
        return me.isAdmin || c.author.id == me.id
    }

    fun removeComment(comment: StatusComment) {
        // The status id is taken from the sheet when called, so the counter update goes to that
        // status.
        val id = _ui.value.comments?.item?.id ?: return
        viewModelScope.launch {
            try {
                repo.removeComment(comment.id)
                var count = 0
                updateComments(id) { s ->
                    s.copy(items = s.items.filter { it.id != comment.id }).also { count = it.items.size }
                }
                // The card's comment counter is set to the list size after removal.
                patch(id) { it.copy(comments = count) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _commentEvents.trySend(
                    CommentsEvent.Message(commentError(e, "Не получилось удалить, попробуйте ещё раз"))
                )
            }
        }
    }

    /** Applies [change] only while the comments sheet is still open for [statusId]. */
    private fun updateComments(statusId: String, change: (CommentsState) -> CommentsState) {
        _ui.update { s ->
            val c = s.comments
            if (c != null && c.item.id == statusId) s.copy(comments = change(c)) else s
        }
    }

    /**
     * Only the first file is used; the extension is lowercased with Locale.ROOT, so "clip.MOV"
     * becomes "mov" and is treated as video.
     */
    fun onPicked(files: List<File>) {
        val file = files.firstOrNull() ?: return
        val extension = file.extension.lowercase(Locale.ROOT)
        if (extension in PHOTO_EXTENSIONS) {
            prepareDraft(file, true)
        } else if (extension in VIDEO_EXTENSIONS) {
            prepareDraft(file, false)
        } else {
            toast("Выберите фото или видео")
        }
    }

    /**
     * Returns the captured session only when mutateProfileSession returns true for it, otherwise
     * null.
     */
    internal fun captureStoryOwner(): AccountEnd? =
        auth.captureProfileSession().takeIf { auth.mutateProfileSession(it) {} }

    internal fun onEditedPhoto(file: File, caption: String, owner: AccountEnd) {
        // The editor's caption and owner are passed on, so the draft belongs to the account that
        // opened the editor.
        prepareDraft(file, true, caption, owner)
    }

    private fun prepareDraft(
        file: File,
        photo: Boolean,
        editorCaption: String? = null,
        captured: AccountEnd = auth.captureProfileSession(),
    ) {
        // A file picked while another draft exists or work is running is deleted, so it does not
        // linger as a temporary file.
        if (pending != null || _ui.value.busy != StatusesBusy.Idle) {
            media.drop(file)
            return
        }
        // If mutateProfileSession returns false for the captured session, the file is dropped and
        // no draft is started.
        if (!auth.mutateProfileSession(captured) { Unit }) {
            media.drop(file)
            return
        }
        // The audience is fixed now; setStoryAudience cannot change a draft already being
        // prepared.
        val draftAudience = repo.publishAudience
        // Tracks whichever file finally holds the media, so finally can delete it unless it became
        // the draft.
        var prepared = file
        // A unique identity token; only the run whose token is still stored in preparingDraft
        // resets busy.
        val token = Any()
        preparingDraft = token
        setBusy(StatusesBusy.Preparing)
        viewModelScope.launch {
            try {
                // An exception from this check lands in the generic catch below, where the toast
                // goes through mutateProfileSession.
                auth.checkProfileSession(captured)
                val asset = if (photo) {
                    // Если подготовить фото не удалось, публикуется исходный файл.
                    prepared = try {
                        media.preparePhoto(file)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        file
                    }
                    // When preparation produced a new file, the original is deleted right away.
                    if (prepared != file) media.drop(file)
                    // Accepts 1 to 29 360 128 bytes; an empty file or one over the limit returns
                    // here, and finally deletes the prepared file because no draft holds it.
                    if (prepared.length() !in 1L..29_360_128L) {
                        toast("Выберите доступное фото размером до ${limitMb()} МБ.")
                        return@launch
                    }
                    PendingPublish.Photo(prepared)
                } else {
                    if (!file.isFile || file.length() <= 0L) {
                        toast("Не удалось открыть файл. Выберите видео заново.")
                        return@launch
                    }
                    val durationMs = media.videoInfo(file)?.durationMs
                    // Unknown duration passes. 32 000 ms equals MAX_DURATION_MS plus
                    // DURATION_SLACK_MS, so 31 500 ms passes and 32 500 ms is rejected.
                    if (durationMs != null && durationMs > 32_000L) {
                        toast("Ролик длиннее 30 секунд — обрежьте и попробуйте снова")
                        return@launch
                    }
                    // Size and duration are stored with the draft; publishVideo uses the size to
                    // decide whether compression is needed.
                    PendingPublish.Video(file, file.length(), durationMs)
                }
                // The draft and the caption fields are set only through mutateProfileSession with
                // the captured session; the caption is cut to 300 characters.
                if (!auth.mutateProfileSession(captured) {
                        pending = StoryDraft(asset, captured, draftAudience)
                        _ui.update { it.copy(captionForPhoto = photo, captionDraft = editorCaption.orEmpty().take(300)) }
                    }
                ) {
                    return@launch
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The failure toast also goes through mutateProfileSession with the captured
                // session.
                auth.mutateProfileSession(captured) { toast("Не удалось подготовить файл истории.") }
            } finally {
                // Deletes the prepared file unless it became the pending draft's file; example: a
                // photo over the limit leaves pending null, so its file is deleted here.
                if (pending?.media?.file != prepared) media.drop(prepared)
                // A newer preparation has replaced the token, so only the owner of the current
                // token resets busy.
                if (preparingDraft === token) {
                    preparingDraft = null
                    setBusy(StatusesBusy.Idle)
                }
            }
            // Runs after finally has set busy back to Idle, which onCaption requires, so an edited
            // photo with a caption publishes without another prompt.
            if (pending?.owner == captured && editorCaption != null) onCaption(editorCaption.take(300))
        }
    }


    fun editStoryCaption(caption: String) {
        // Caption edits are accepted only while a draft waits and nothing is busy.
        if (pending != null && _ui.value.busy == StatusesBusy.Idle) _ui.update { it.copy(captionDraft = caption) }
    }

    fun onCaption(caption: String?) {
        val publish = pending ?: return
        if (_ui.value.busy != StatusesBusy.Idle) return
        // A null caption means the user cancelled, so the draft and its file are discarded.
        if (caption == null) {
            discardDraft(publish)
            return
        }
        // A draft whose session is rejected by mutateProfileSession is discarded instead of
        // uploaded.
        if (!auth.mutateProfileSession(publish.owner) {}) {
            discardDraft(publish)
            return
        }
        // Busy becomes Uploading before launch, and any earlier publication error is cleared.
        _ui.update {
            it.copy(
                busy = StatusesBusy.Uploading,
                captionDraft = caption,
                publicationError = null,
            )
        }
        viewModelScope.launch {
            try {
                // The audience is checked between two session checks, so an account switch during
                // that request stops the upload.
                auth.checkProfileSession(publish.owner)
                repo.checkAudience(publish.audience, publish.session)
                auth.checkProfileSession(publish.owner)
                val posted =
                    when (val media = publish.media) {
                        is PendingPublish.Video -> publishVideo(publish, media, caption)
                        is PendingPublish.Photo -> publishPhoto(publish, media, caption)
                    }
                // A null result comes only from publishVideo's early exits, which have already set
                // publicationError.
                if (posted != null) {
                    auth.checkProfileSession(publish.owner)
                    // Discarding after success deletes the local file and clears the caption
                    // fields.
                    discardDraft(publish)
                    _feed.update {
                        it.copy(
                            items = StatusFeedOps.prepend(it.items, posted),
                            loading = false,
                            error = null,
                        )
                    }
                    // Opens the viewer at feed index 0, where the new story was prepended.
                    openFeedAt(0)
                    toast(
                        if (publish.media is PendingPublish.Photo) {
                            "Фото опубликовано"
                        } else {
                            "Ролик опубликован"
                        },
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                auth.mutateProfileSession(publish.owner) {
                    // The error is mapped by storyPublicationError and shown only through
                    // mutateProfileSession with the owner's session.
                    _ui.update { it.copy(publicationError = storyPublicationError(e)) }
                }
            } finally {
                // Back to idle; if the owner's session is no longer current, drop the draft as well.
                val ownerMutated =
                    auth.mutateProfileSession(publish.owner) {
                        setBusy(StatusesBusy.Idle)
                    }
                // When mutateProfileSession returned false, the draft is discarded and busy reset
                // here, so the screen does not stay stuck in Uploading.
                if (!ownerMutated && pending === publish) {
                    discardDraft(publish)
                    setBusy(StatusesBusy.Idle)
                }
            }
        }
    }

    private fun discardDraft(draft: StoryDraft) {
        // Identity check: a newer draft is never discarded by an older run.
        if (pending !== draft) return
        pending = null
        // The draft's media file is deleted when the draft is dropped.
        media.drop(draft.media.file)
        _ui.update { it.copy(captionForPhoto = null, captionDraft = "", publicationError = null) }
    }

    fun say(text: String) {
        // Sends a toast event on behalf of the UI.
        toast(text)
    }

    /**
     * Готовит ролик (перекодирует не-MP4 и сжимает до лимита), загружает превью и видео
     * и создаёт историю. Временные файлы удаляются в любом случае.
     */
    private suspend fun publishVideo(
        draft: StoryDraft,
        p: PendingPublish.Video,
        caption: String?,
    ): StatusItem? {
        // Collects intermediate files for deletion in finally; the draft's own file is never
        // added.
        val temp = mutableListOf<File>()
        try {
            var upload = p.file
            var size = p.sizeBytes
            // Only mp4 and m4v count as MP4; anything else is transcoded even when small.
            val needsTranscode = !isMp4(p.file)
            // 29 360 128 байт = 28 МБ
            if (size > 29_360_128L || needsTranscode) {
                // This toast is sent before compression starts.
                toast(if (needsTranscode) "Готовим ролик…" else "Сжимаем ролик…")
                try {
                    // Пробуем уровни сжатия по очереди, пока файл не влезет в лимит.
                    for (level in CompressLevel.entries) {
                        // Each level compresses the previous output, not the original; example: if
                        // the first level gives 40 MB, the next level works on that 40 MB file.
                        val out = compressor.compress(upload, level)
                        if (out != p.file) {
                            temp.add(out)
                        }
                        // Even an output over the limit is kept as the upload candidate, so a
                        // later level starts from the smaller file.
                        upload = out
                        size = out.length()
                        if (size <= 29_360_128L) break
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // After a failure, upload keeps the last successful output and the checks
                    // below decide.
                    Log.i("XionStatuses", "сжатие не вышло: " + e.javaClass.simpleName)
                }
                // A required transcode that produced nothing ends publishing with an MP4 error
                // instead of uploading the raw file.
                if (needsTranscode && upload == p.file) {
                    auth.checkProfileSession(draft.owner)
                    _ui.update {
                        it.copy(publicationError = "Не удалось подготовить ролик. Выберите видео в формате MP4.")
                    }
                    return null
                }
                // Still over the limit after every level, or after a failure, ends publishing with
                // a size error.
                if (size > 29_360_128L) {
                    auth.checkProfileSession(draft.owner)
                    _ui.update {
                        it.copy(publicationError = "Выберите ролик размером до " + limitMb() + " МБ.")
                    }
                    return null
                }
            }

            var thumbUrl: String? = null
            try {
                // The thumbnail is taken from the file that will be uploaded.
                val thumb = media.videoThumbnail(upload)
                if (thumb != null) {
                    temp.add(thumb)
                    auth.checkProfileSession(draft.owner)
                    // A thumbnail failure is swallowed below, and thumbUrl stays null.
                    thumbUrl = repo.uploadFile(thumb, "thumb.jpg", "image/jpeg", draft.session)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Без превью историю всё равно публикуем.
            }

            auth.checkProfileSession(draft.owner)
            // The video is uploaded only after the session check above.
            val videoUrl = repo.uploadFile(upload, "status.mp4", "video/mp4", draft.session)
            return createStory(draft, videoUrl, "video", thumbUrl, caption, p.durationMs)
        } finally {
            // Runs on every path, including cancellation; the original stays and is deleted later
            // by discardDraft.
            temp.forEach { media.drop(it) }
        }
    }

    /**
     * A draft is tied to the account session captured when it was prepared, and to the audience
     * chosen then.
     */
    internal data class StoryDraft(val media: PendingPublish, val owner: AccountEnd, val audience: String) {
        /**
         * Derived from the owner's epoch and sent with every upload and the create call for this
         * draft.
         */
        val session = RequestSessionEpoch(owner.epoch)
    }

    private suspend fun publishPhoto(draft: StoryDraft, p: PendingPublish.Photo, caption: String): StatusItem {
        // No size check here; prepareDraft has already limited the photo to 29 360 128 bytes.
        val url = repo.uploadFile(p.file, "photo.jpg", "image/jpeg", draft.session)
        // The same URL is sent as both asset and thumbnail for photos.
        return createStory(draft, url, "photo", url, caption)
    }

    private suspend fun createStory(
        draft: StoryDraft,
        asset: String,
        kind: String,
        thumb: String?,
        caption: String?,
        durationMs: Long? = null,
    ): StatusItem {
        // A final session check right before the story is created.
        auth.checkProfileSession(draft.owner)
        try {
            return repo.create(
                videoUrl = asset,
                kind = kind,
                thumbUrl = thumb,
                caption = caption,
                durationMs = durationMs,
                audience = draft.audience,
                session = draft.session,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A 4xx is a definite rejection; any other failure leaves the outcome unknown.
            if (e is HttpException && e.code() in 400..499) throw e
            throw StoryPublicationUnconfirmed()
        }
    }

    internal suspend fun refreshOwnCounters() {
        // Without a signed-in user, nothing is refreshed.
        val myId = me?.id ?: return
        // Skips the request when the feed has no own statuses to update.
        if (_feed.value.items.none { it.mine }) return
        try {
            val fresh = repo.byAuthor(myId)
            // Counters from the fresh list are merged into the current items by
            // StatusFeedOps.mergeCounters.
            _feed.update { it.copy(items = StatusFeedOps.mergeCounters(it.items, fresh)) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Counter refresh is best effort.
        }
    }

    private fun patch(id: String, change: (StatusItem) -> StatusItem) {
        // The same change is applied to the feed item and to the item in an open comments sheet,
        // so both show the same counts.
        _feed.update { it.copy(items = StatusFeedOps.patch(it.items, id, change)) }
        _ui.update { state ->
            val comments = state.comments
            if (comments != null && comments.item.id == id) {
                state.copy(comments = comments.copy(item = change(comments.item)))
            } else {
                state
            }
        }
    }

    private fun setBusy(b: StatusesBusy) = _ui.update { it.copy(busy = b) }
    /**
     * trySend never suspends; when the buffer is full the toast is dropped.
     */
    internal fun toast(text: String) { _events.trySend(StatusesEvent.Toast(text)) }

    /**
     * The size limit in whole megabytes for the user-facing messages.
     */
    private fun limitMb(): Long = RuFormats.wholeMegabytes(29360128L)

    override fun onCleared() {
        // A draft that was never published has its media file deleted when the ViewModel is
        // cleared.
        pending?.let {
            media.drop(it.media.file)
        }
    }

    /**
     * Case-insensitive, so "CLIP.MP4" counts as MP4.
     */
    private fun isMp4(f: File): Boolean = MP4_EXTENSIONS.contains(f.extension.lowercase(Locale.ROOT))

    companion object {
        private const val TAG = "XionStatuses"
        const val MAX_DURATION_SEC = 30
        // Together with DURATION_SLACK_MS this gives the 32 000 ms bound checked in prepareDraft.
        const val MAX_DURATION_MS = 30_000L
        const val DURATION_SLACK_MS = 2_000L
        // The quiet period for ownCountersChanged before refreshOwnCounters runs.
        private const val LIVE_DEBOUNCE_MS = 1_000L
        val PHOTO_EXTENSIONS: Set<String> = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic")
        // Files with these extensions become video drafts; only those in MP4_EXTENSIONS skip
        // transcoding.
        val VIDEO_EXTENSIONS: Set<String> = setOf("mp4", "m4v", "mov", "webm", "mkv", "avi", "3gp", "wmv")
        private val MP4_EXTENSIONS: Set<String> = setOf("mp4", "m4v")
        fun failText(e: Throwable): String = ApiErrors.message(e)
        // Maps comment failures to messages: HTTP 403 and 404 get their own text, IOException
        // means no connection, and everything else uses the fallback from the caller.
        fun commentError(e: Throwable, fallback: String): String = when (e) {
            is HttpException -> when (e.code()) {
                403 -> "Удалить может только автор комментария"
                404 -> "Кажется, этого уже нет"
                else -> fallback
            }
            is java.io.IOException -> "Нет интернета. Проверьте связь и попробуйте ещё раз"
            else -> fallback
        }
    }
}
