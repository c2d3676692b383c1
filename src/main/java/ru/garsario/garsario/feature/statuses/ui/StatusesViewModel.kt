package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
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

/** ViewModel вкладки «Статусы». */
@HiltViewModel
class StatusesViewModel @Inject constructor(
    private val repo: StatusesRepository,
    private val auth: AuthRepository,
    appSettings: AppSettingsRepository,
    private val localSettings: LocalSettings,
    private val chatList: ChatListRepository,
    private val outbox: ChatOutbox,
    private val media: StatusMedia,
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
    private val _viewerItems = MutableStateFlow<List<StatusItem>>(emptyList())
    val viewerItems: StateFlow<List<StatusItem>> = _viewerItems.asStateFlow()
    private val _viewerLoading = MutableStateFlow(false)
    val viewerLoading: StateFlow<Boolean> = _viewerLoading.asStateFlow()
    private val _presentationInterruptions = MutableStateFlow(0)
    val presentationInterruptions: StateFlow<Int> = _presentationInterruptions.asStateFlow()

    /**
     * Taken from the current auth state so owner is set before the collector's first emission.
     */
    private var owner: String? = auth.state.value.user?.id
    private var epoch = 0L
    private var viewerGeneration = 0L

    private val _feed = MutableStateFlow(StatusFeedState())
    val feed: StateFlow<StatusFeedState> = _feed.asStateFlow()
    private val _ui = MutableStateFlow(StatusesUiState())
    val ui: StateFlow<StatusesUiState> = _ui.asStateFlow()

    /**
     * With receiveAsFlow each event reaches exactly one collector, and events sent while nobody
     * collects wait in the buffer.
     */
    private val _events = Channel<StatusesEvent>(Channel.BUFFERED)
    val events: Flow<StatusesEvent> = _events.receiveAsFlow()
    /** События комментариев. */
    private val _commentEvents = Channel<CommentsEvent>(Channel.BUFFERED)
    val commentEvents: Flow<CommentsEvent> = _commentEvents.receiveAsFlow()

    private val muted: StateFlow<Boolean> = localSettings.statusesMuted
    private val settings: StateFlow<AppSettings> = appSettings.state

    /** Приложение на переднем плане. */
    private val windowActive: StateFlow<Boolean> = visibility.foreground

    /** Открыт ли просмотрщик. */
    private val _viewerOpen = MutableStateFlow(false)
    val viewerOpen: StateFlow<Boolean> = _viewerOpen.asStateFlow()

    private var loadingMore = false
    /** Собранный, но ещё не отправленный статус. */
    var pending: StoryDraft? = null
    /** Текущая подготовка черновика. */
    var preparingDraft: Any? = null
    /**
     * One buffered slot lets socket emits proceed while the debounced collector is busy. Extra
     * signals are coalesced.
     */
    private val ownCountersChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    init {
        // Раз в секунду вычищаем протухшие статусы из ленты и из просмотрщика.
        viewModelScope.launch {
            while (isActive) {
                kotlinx.coroutines.delay(1_000)
                val now = java.time.Instant.now()
                // Items with no expiresAt never expire here. If the viewer shows 3 items on page 2
                // and item 0 expires, the current item moves to index 1, so page becomes 1. Page
                // is clamped only when the current item itself expired.
                _viewerItems.value.let { cur ->
                    val idx = _ui.value.page
                    val curId = cur.getOrNull(idx)?.id
                    val after = cur.filter { it.expiresAt?.isAfter(now) ?: true }
                    // UI state is touched only when something actually expired, so page is not
                    // rewritten every second.
                    if (after.size != cur.size) {
                        _viewerItems.value = after
                        _ui.update { s ->
                            val stay = after.indexOfFirst { it.id == curId }
                            s.copy(
                                page = if (stay >= 0) stay else StatusFeedOps.clampPage(s.page, after.size),
                            )
                        }
                    }
                }
                _feed.update { s -> s.copy(items = s.items.filter { it.expiresAt?.isAfter(now) ?: true }) }
            }
        }
        media.dropStale()
        // Stale media is dropped before the first full load starts.
        load(true)
        // Смена аккаунта.
        viewModelScope.launch {
            auth.state.collect { st ->
                owner = st.user?.id
                // Every auth emission advances epoch, even when the user id is unchanged. Feed and
                // UI are reset only on logout.
                epoch++
                if (st.user == null) {
                    _feed.update { StatusFeedState() }
                    _ui.update { StatusesUiState() }
                }
            }
        }
        // События сокета помечают, что счётчики своих статусов изменились.
        viewModelScope.launch {
            // Every socket event counts, whatever its type.
            socket.events.collect { ownCountersChanged.emit(Unit) }
        }
        // Изменения счётчиков своих статусов обрабатываются не чаще раза в секунду.
        viewModelScope.launch {
            // A burst of events within one second gives a single load(false). A stream arriving
            // more often than once a second keeps postponing it.
            ownCountersChanged.debounce(LIVE_DEBOUNCE_MS).collect { load(false) }
        }
        // Скрываем статусы, на которые пожаловались.
        viewModelScope.launch {
            reported.keys.collect { keys ->
                _feed.update { s -> s.copy(items = s.items.filter { it.id !in keys }) }
            }
        }
    }

    companion object {
        private const val TAG = "XionStatuses"
        /**
         * Keep in step with MAX_DURATION_MS: 30 s = 30 000 ms.
         */
        const val MAX_DURATION_SEC = 30
        const val MAX_DURATION_MS = 30_000L
        const val DURATION_SLACK_MS = 2_000L
        private const val LIVE_DEBOUNCE_MS = 1_000L
        private val PHOTO_EXTENSIONS: Set<String> = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic")
        private val VIDEO_EXTENSIONS: Set<String> = setOf("mp4", "m4v", "mov", "webm", "mkv", "avi", "3gp", "wmv")
        /**
         * Subset of VIDEO_EXTENSIONS.
         */
        private val MP4_EXTENSIONS: Set<String> = setOf("mp4", "m4v")
    }
}
