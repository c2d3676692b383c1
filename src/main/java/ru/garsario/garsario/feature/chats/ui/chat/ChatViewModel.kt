/*
 * Drives one open chat screen by combining a growing window of the newest messages, its own Core
 * state, the chat summaries and the current user into a single ChatUiState. The window size lives
 * in limit and grows a page at a time as the user scrolls up or a seek pages back. User actions
 * either update Core, change the composer input, or launch gw calls whose failures come back as
 * snack events on the buffered events channel. Sends, edits, media sends and forwards run in the
 * application scope so they outlive the screen, while loads, pins, presence and read marks run in
 * viewModelScope. Seeks to a message and visible-read requests carry revision counters, checked by
 * the two top-level current functions, so only the newest request acts on its result.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.model.SystemAccount
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.sound.ChatSound
import ru.garsario.garsario.core.util.Names
import ru.garsario.garsario.feature.chats.data.ChatMember
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatReadState
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.MessageInfo
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia

/**
 * The open chat: its feed with paging and read marks, the composer (text, mentions, typing,
 * reply and edit), message actions, pins, presence, the call banner and the add-people dialog.
 */
class ChatViewModel @AssistedInject constructor(
    @Assisted private val route: ChatRoute,
    internal val gw: ChatScreenGateway,
    @ApplicationScope private val appScope: CoroutineScope,
    private val quoteResolver: ChatQuoteResolver,
) : ViewModel() {

    /** State owned by this view model; everything else is derived from the gateway's flows. */
    data class Core(
        val selected: Set<String> = emptySet(),
        val editing: ChatMessage? = null,
        val replyTo: ChatMessage? = null,
        val readState: ChatReadState? = null,
        val hasMoreOlder: Boolean = true,
        val loadingOlder: Boolean = false,
        val loadingLatest: Boolean = true,
        val loadingTarget: Boolean = false,
        val seeking: Boolean = false,
        val typers: List<Typer> = emptyList(),
        val presence: PeerPresence? = null,
        val pins: List<PinnedMessage> = emptyList(),
        val pinIndex: Int = 0,
        /** Video flag of the call going on in this chat; null when there is none. */
        val callVideo: Boolean? = null,
        val highlightId: String? = null,
        val highlightOn: Boolean = false,
    )

    /** The inputs of the feed rows that come from [Core]. */
    data class RowInputs(
        val readState: ChatReadState?,
        val selected: Set<String>,
        val hasMoreOlder: Boolean,
        val loadingOlder: Boolean,
    )

    /** The newest-first messages and the rows built from them. */
    data class RenderedFeed(
        val messages: List<ChatMessage> = emptyList(),
        val rows: List<ChatRow> = emptyList(),
        val loaded: Boolean = false,
    )

    /**
     * Assisted injection supplies the route for each screen; the other constructor parameters come
     * from the graph.
     */
    @AssistedFactory
    interface Factory { fun create(route: ChatRoute): ChatViewModel }

    /**
     * Fixed for the view model's life; every gw call and both current checks use this id.
     */
    val chatId: String = route.chatId

    /**
     * Starts from the cached read state so read marks show before the server answers, and sets
     * loadingLatest only when hasCompleteWindow is false; the first sync in init clears it.
     */
    internal val core = MutableStateFlow(Core(readState = gw.cachedReadState(chatId), loadingLatest = !gw.hasCompleteWindow(chatId)))

    /** How many of the newest messages the feed shows; grows as older pages come in. */
    internal val limit = MutableStateFlow(PAGE)

    /**
     * Shared eagerly so that .value is ready for the synchronous readers (forwardTargets, the
     * typer avatar lookup) without a subscriber; it starts empty.
     */
    private val chats: StateFlow<List<ChatSummary>> =
        gw.chats.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The feed, newest first, with sender names from contacts and the system account named. */
    internal val messages: StateFlow<List<ChatMessage>> = limit
        .flatMapLatest { n -> flow { emitFeed(this@ChatViewModel, n) } }
        .map { list ->
            val names = list.map { it.senderId }.distinct()
                .mapNotNull { id -> gw.mentionName(id)?.let { id to it } }.toMap()
            // Because of flatMapLatest, a new limit cancels the flow of the old window. names maps
            // each distinct sender id to its mentionName and skips ids with none, so 50 messages
            // from 3 senders cost 3 lookups per emission before feedMessages applies them.
            feedMessages(list, names)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Set true by the collector in init whenever messages emits; renderedFeed passes it on as
     * loaded, and the state shows loading until then.
     */
    private val feedLoaded = MutableStateFlow(false)

    /**
     * Row building runs on gw.computation through flowOn. distinctUntilChanged compares the row
     * inputs by data-class equality, so a Core change that leaves readState, selected,
     * hasMoreOlder and loadingOlder equal does not rebuild the rows. The clock and zone are read
     * at each rebuild, so day headers follow any input change.
     */
    internal val renderedFeed: StateFlow<RenderedFeed> = combine(
        messages,
        RowInputsFlow(core).distinctUntilChanged(),
        gw.me,
        feedLoaded,
    ) { list, inputs, me, loaded ->
        RenderedFeed(
            messages = list,
            rows = ChatFeed.buildRows(
                list, me?.id, inputs.readState, inputs.selected, inputs.hasMoreOlder,
                inputs.loadingOlder, Instant.ofEpochMilli(gw.nowMs()), gw.zone(),
            ),
            loaded = loaded,
        )
    }.flowOn(gw.computation).stateIn(viewModelScope, SharingStarted.Eagerly, RenderedFeed())

    /**
     * Recomputed whenever any of the five sources changes. The initial value is built
     * synchronously from the cached summary and the current user, so the first frame has a title
     * before the flows emit.
     */
    val state: StateFlow<ChatUiState> = combine(
        core, renderedFeed, chats, gw.me, gw.heritageUrl,
    ) { c, feed, list, me, heritage ->
        val summary = list.firstOrNull { it.id == chatId }
        // resolveInfo runs on every emission, so a renamed or retyped summary shows at once.
        val info = resolveInfo(summary)
        // Selected ids that are not in the loaded window are ignored, so selectedCount and
        // canDeleteSelected only consider messages in the feed.
        val selected = feed.messages.filter { it.id in c.selected }
        // The typing row goes in front because rows are newest first; it is absent when no one is
        // typing.
        val typingRow = if (c.typers.isEmpty()) emptyList() else listOf(ChatRow.Typing(c.typers))
        // pinIndex is clamped again here because pins can shrink between updates. callBanner is on
        // for any non-null callVideo, and callBannerVideo only for true.
        ChatUiState(
            info = info,
            me = me,
            loading = !feed.loaded,
            loadingLatest = c.loadingLatest,
            loadingTarget = c.loadingTarget,
            rows = typingRow + feed.rows,
            hasMessages = feed.messages.isNotEmpty(),
            selectedCount = selected.size,
            canDeleteSelected = selected.isNotEmpty() && selected.any { ChatFeed.canDelete(it, me) },
            typing = ChatSocketEvents.typingLabel(
                c.typers.map { TypingSignal(true, it.name, it.userId) }, info.direct,
            ),
            typers = c.typers,
            presence = ChatPresence.label(c.presence, Instant.ofEpochMilli(gw.nowMs()), gw.zone()),
            pins = c.pins,
            pinIndex = ChatPins.clampIndex(c.pinIndex, c.pins.size),
            callBanner = c.callVideo != null,
            callBannerVideo = c.callVideo == true,
            replyTo = c.replyTo,
            editing = c.editing,
            seeking = c.seeking,
            highlightId = c.highlightId,
            highlightOn = c.highlightOn,
            inChatList = summary != null,
            pinned = summary?.pinned ?: false,
            muted = summary?.muted ?: false,
            peerBlocked = summary?.peerBlocked ?: false,
            heritageUrl = heritage.takeIf { it.isNotBlank() },
            membersCount = summary?.membersCount ?: 0,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ChatUiState(info = resolveInfo(gw.chat(chatId)), me = gw.me.value))

    /**
     * Buffered so that trySend from non-suspending code succeeds while no one collects;
     * receiveAsFlow hands each event to a single collector.
     */
    private val _events = Channel<ChatEvent>(Channel.BUFFERED)
    val events: Flow<ChatEvent> = _events.receiveAsFlow()

    // ── composer ───────────────────────────────────────────

    var input: TextFieldValue by mutableStateOf(TextFieldValue(""))
        /**
         * Only setInput writes it, which keeps draftRevision in step with the text.
         */
        private set
    /**
     * Whitespace alone counts as no text, matching send, which trims before checking.
     */
    val hasText: Boolean get() = input.text.isNotBlank()

    /** Bumped on every text change; a send only clears the input it was made from. */
    internal var draftRevision = 0L
        private set

    /** Texts being committed, by the draft revision they were sent from. */
    internal val pendingDrafts = HashMap<Long, String>()

    /**
     * Time of the last typing emit. Together with typingOn it throttles startTyping, and it is
     * zeroed on stop so the next keystroke emits at once.
     */
    private var typingSentAt = 0L
    private var typingOn = false

    /**
     * The owner and epoch are passed as functions, so the session reads their current values when
     * it needs them rather than at construction; members come from gw.mentionMembers for this
     * chat.
     */
    internal val mentionsSession = MentionsSession(
        scope = viewModelScope,
        currentOwner = { gw.me.value?.id },
        load = { gw.mentionMembers(chatId) },
        alias = gw::mentionName,
        currentEpoch = gw::mentionEpoch,
    )
    val mentions: StateFlow<MentionsState> = mentionsSession.state

    /** Mentions are offered in every chat that can be written to. */
    val mentionsAllowed: Boolean get() = !state.value.info.readOnly && !state.value.peerBlocked

    // ── reading ────────────────────────────────────────────

    internal val quoteInvalidationsLocal = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * While this job is active, requestVisibleRead returns early, so only one read request is in
     * flight.
     */
    internal var visibleReadJob: Job? = null
    /**
     * Bumped for each read request so a late result can check current before it moves readTail.
     */
    internal var visibleReadRevision = 0L
    /**
     * Ids the screen last reported as visible; a read is sent only when the newest non-pending
     * message is among them.
     */
    private var visibleIds: Set<String> = emptySet()
    /**
     * Newest message id already marked read; the same tail again means there is nothing to send.
     */
    private var readTail: String? = null
    /**
     * Keeps onNearTop from starting a second page load; showMessage joins it to wait for a page.
     */
    private var olderJob: Job? = null
    /** The first sync of the newest messages; a jump to an older message pages on from it. */
    private var latestJob: Job? = null
    /**
     * Bumped by showMessage and openNotificationTarget; an older search whose revision no longer
     * matches stops acting on its result.
     */
    internal var notificationRevision = 0L
    /**
     * A new highlight cancels the previous timer, so an old timer cannot cut the new light short.
     */
    private var highlightJob: Job? = null
    /**
     * Set in onCleared; the owns lambdas and requestVisibleRead read it to stop work once the
     * screen is gone.
     */
    private var closed = false

    // ── dialogs ────────────────────────────────────────────

    private val _messageInfo = MutableStateFlow<MessageInfoUi?>(null)
    val messageInfo: StateFlow<MessageInfoUi?> = _messageInfo.asStateFlow()

    private val _addPeople = MutableStateFlow<AddPeopleState?>(null)
    val addPeople: StateFlow<AddPeopleState?> = _addPeople.asStateFlow()
    /**
     * Cancelled on every new query and on close, so results for a stale query never land.
     */
    private var peopleSearchJob: Job? = null

    /** The chat the forward sheet picked; [requestForward] sends there. */
    private var forwardTarget: ChatSummary? = null

    /**
     * Per typer key (user id, or name when the id is empty), the timer that clears that typer;
     * replaced on each new signal.
     */
    private val typingJobs = HashMap<String, Job>()

    /**
     * Order matters: the collectors start before latestJob is assigned, and the route's target
     * message (highlightMessageId wins over notificationMessageId) is shown last, because
     * showMessage joins latestJob before it pages.
     */
    init {
        gw.chatOpened(chatId)
        gw.ensureSocket()
        // The route's family wins; the cached summary fills in when the route has none.
        gw.setActiveFamily(route.familyId ?: gw.chat(chatId)?.familyId)
        gw.resumePending(chatId)
        // Each collector object receives this view model and runs for the life of viewModelScope.
        viewModelScope.launch { gw.socketEvents.collect(SocketEventCollector(this@ChatViewModel)) }
        viewModelScope.launch { messages.collect(MessagesPruneCollector(this@ChatViewModel)) }
        viewModelScope.launch { renderedFeed.collect(RenderedFeedCollector(this@ChatViewModel)) }
        viewModelScope.launch { gw.chats.collect(ChatSummaryQuoteCollector(this@ChatViewModel)) }
        viewModelScope.launch {
            UserIdFlow(gw.me).distinctUntilChanged().collect(MentionsSessionClearer(this@ChatViewModel))
        }
        viewModelScope.launch {
            messages.collect { feedLoaded.value = true }
        }
        // Kept so showMessage can wait for the first sync. loadingLatest clears whether the sync
        // succeeded or failed, because attempt catches every exception except cancellation.
        latestJob = viewModelScope.launch {
            attempt { gw.syncLatest(chatId) }
            core.update { it.copy(loadingLatest = false) }
        }
        viewModelScope.launch {
            // A failed fetch keeps the cached read state set at construction.
            attempt { gw.readState(chatId) }.getOrNull()?.let { rs -> core.update { it.copy(readState = rs) } }
        }
        viewModelScope.launch { loadPins() }
        // Presence loads only when the chat has a peerId and that peer is not the system account.
        resolveInfo(gw.chat(chatId)).peerId?.takeIf { !SystemAccount.isSystem(it) }?.let { peer ->
            viewModelScope.launch { loadPresence(peer) }
        }
        (route.highlightMessageId ?: route.notificationMessageId)?.let(::showMessage)
    }

    /** Builds [ChatInfo] from the route and the chat's summary. */
    private fun resolveInfo(s: ChatSummary?): ChatInfo {
        // For direct chats the summary title replaces the route title.
        val routeTitle = if (s?.isDirect == true) s.title ?: "" else route.title
        // Fallback chain: a route title wins unless the chat is direct, then the summary title,
        // then a fixed default. For example, a direct chat whose summary title is null gets the
        // default.
        val name = routeTitle.ifBlank { s?.title ?: "" }.ifBlank { "Переписка" }
        // The route's default type means "not given", so the summary's type wins then.
        val type = if (route.type == DEFAULT_TYPE) s?.type ?: route.type else route.type
        // Route values take precedence for the peer, system key and family, while the summary's
        // avatar wins over the route's.
        val peerId = route.peerId ?: s?.peerId
        // Self chats are checked first and then the system account; both get fixed titles whatever
        // the name is.
        val title = when {
            route.isSelf || s?.isSelf == true -> "Сообщение для себя"
            SystemAccount.isSystem(peerId) -> "Система"
            else -> name
        }
        return ChatInfo(
            chatId = chatId,
            title = title,
            peerId = peerId,
            type = type,
            systemKey = route.systemKey ?: s?.systemKey,
            avatarUrl = s?.avatarUrl ?: route.avatarUrl,
            familyId = route.familyId ?: s?.familyId,
            isSelf = route.isSelf || s?.isSelf == true,
        )
    }

    /**
     * trySend never suspends, so any handler can call these; its result is ignored, so an event
     * that finds the buffer full is not delivered.
     */
    internal fun snack(text: String) { _events.trySend(ChatEvent.Snack(text)) }

    private fun open(destination: Any) { _events.trySend(ChatEvent.Open(destination)) }

    /** Like runCatching, but a CancellationException is rethrown. */
    private inline fun <T> attempt(block: () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        // Rethrowing keeps a cancelled scope stopping this coroutine, instead of treating the
        // cancellation as a failed call.
        throw e
    } catch (e: Exception) {
        // Only Exception is caught, so Errors still propagate.
        Result.failure(e)
    }

    // ── composer ───────────────────────────────────────────

    internal fun setInput(value: TextFieldValue) {
        // Only a text change bumps the revision; cursor and selection moves keep it, so a pending
        // send still matches the input it came from.
        if (value.text != input.text) draftRevision++
        input = value
    }

    fun onInputChange(value: TextFieldValue) {
        // Taken before setInput overwrites input.
        val changed = value.text != input.text
        setInput(value)
        if (changed) {
            // Blank text ends the typing signal; any other text change starts it or refreshes it
            // within the throttle.
            if (value.text.isBlank()) stopTyping() else startTyping()
        }
        refreshMentionsIfNeeded(this, mentionsAllowed)
    }

    /** Sends `chat:typing`, at most once per [ChatSocketEvents.TYPING_THROTTLE_MS]. */
    private fun startTyping() {
        val now = gw.nowMs()
        // If the throttle were 3000 ms, keystrokes at 0, 1000 and 3500 ms would emit at 0 and 3500
        // only.
        if (typingOn && now - typingSentAt < ChatSocketEvents.TYPING_THROTTLE_MS) return
        // Nothing is emitted without a signed-in user; the name sent falls back to the login when
        // firstName is blank.
        val me = gw.me.value ?: return
        typingOn = true
        typingSentAt = now
        gw.emit(ChatSocketEvents.TYPING, ChatSocketEvents.typingPayload(chatId, me.firstName.ifBlank { me.login }))
    }

    internal fun stopTyping() {
        // Sends the stop signal only when a start was sent, so repeated calls from onStop and
        // onCleared emit at most once.
        if (!typingOn) return
        typingOn = false
        typingSentAt = 0L
        gw.emit(ChatSocketEvents.TYPING, ChatSocketEvents.stopTypingPayload(chatId))
    }

    fun refreshMentions() {
        mentionsSession.request(mentionsAllowed, state.value.info.peerId)
    }

    /** The members offered for the `@` query under the cursor; empty without a query. */
    fun mentionResults(): List<ChatMember> {
        val query = Mentions.query(input) ?: return emptyList()
        return Mentions.results(mentions.value.members, query)
    }

    fun pickMention(member: ChatMember) {
        // When insert returns null the input stays as it is; otherwise the change goes through
        // onInputChange, so the revision, typing and mentions follow it.
        Mentions.insert(input, member)?.let { onInputChange(it) }
    }

    fun insertEmoji(emoji: String) {
        val v = input
        // Replaces the selection, or inserts at a collapsed cursor; min and max also handle a
        // backwards selection. For example, "hi" with the cursor at 2 and a two-char emoji leaves
        // the cursor at 4.
        val text = v.text.replaceRange(v.selection.min, v.selection.max, emoji)
        onInputChange(TextFieldValue(text, TextRange(v.selection.min + emoji.length)))
    }

    /** Sends the input: saves the edit when editing, else queues a new message. */
    fun send() {
        val text = input.text.trim()
        // Input that is only whitespace sends nothing.
        if (text.isEmpty()) return
        val editing = core.value.editing
        // In edit mode send never creates a message; startEdit has already cleared replyTo.
        if (editing != null) {
            saveEdit(editing, text)
            return
        }
        val reply = core.value.replyTo
        // The revision is captured now, so sendBlock can tell whether the user typed again before
        // it clears the input.
        val revision = draftRevision
        // prepareText is called before the launch, so the reply in effect at the tap is the one
        // attached.
        val commit = gw.prepareText(chatId, text, reply)
        // Keyed by revision, so two quick sends of different drafts keep separate entries.
        pendingDrafts[revision] = text
        // The application scope: a message being saved is not lost when the screen closes.
        appScope.launch { sendBlock(commit, this@ChatViewModel, revision, reply) }
    }

    private fun saveEdit(m: ChatMessage, text: String) {
        // Edit mode ends and the input clears before the call; unchanged text then sends nothing.
        cancelEdit()
        if (text == m.text) return
        // Runs in appScope so the edit still completes if the screen closes.
        appScope.launch {
            attempt { gw.editMessage(chatId, m.id, text) }.onFailure { snack(ApiErrors.message(it)) }
        }
    }

    fun sendMedia(items: List<OutgoingMedia>) {
        if (items.isEmpty()) return
        val reply = core.value.replyTo
        // The reply is read and cleared together, so a second sendMedia does not reuse it.
        core.update { it.copy(replyTo = null) }
        appScope.launch {
            // The sent sound plays once, after the whole loop, however many items there are.
            sendMediaLoop(items, reply)
            gw.playSound(ChatSound.Sent)
        }
    }

    fun startReply(m: ChatMessage) {
        // Messages still marked isLocal cannot be replied to; react skips them too and delete only
        // drops them.
        if (m.isLocal) return
        core.update { it.copy(replyTo = m) }
        _events.trySend(ChatEvent.FocusInput)
    }

    fun cancelReply() = core.update { it.copy(replyTo = null) }

    fun startEdit(m: ChatMessage) {
        // Editing and replying exclude each other: starting an edit drops the reply.
        core.update { it.copy(editing = m, replyTo = null) }
        val text = m.text.orEmpty()
        // Uses setInput rather than onInputChange, so loading the text to edit emits no typing
        // signal; the cursor goes to the end.
        setInput(TextFieldValue(text, TextRange(text.length)))
        _events.trySend(ChatEvent.FocusInput)
    }

    fun cancelEdit() {
        // Returns when no edit is active, so a draft typed outside edit mode is never wiped.
        if (core.value.editing == null) return
        core.update { it.copy(editing = null) }
        setInput(TextFieldValue(""))
    }

    fun retryPending() = gw.retryPending(chatId)

    fun dropPending(m: ChatMessage) {
        viewModelScope.launch { attempt { gw.dropPending(m.id) }.onFailure { snack(ApiErrors.message(it)) } }
    }

    // ── feed ───────────────────────────────────────────────

    /** Loads the next older page: first from the local store, then from the server. */
    fun onNearTop() {
        val c = core.value
        // Three guards against double loading: the Core flag, the end-of-history flag and a job
        // that is still active.
        if (c.loadingOlder || !c.hasMoreOlder || olderJob?.isActive == true) return
        core.update { it.copy(loadingOlder = true) }
        olderJob = viewModelScope.launch {
            try {
                // Count of rows in the local store; a failure counts as 0, which sends the request
                // to the server.
                val stored = attempt { gw.countMessages(chatId) }.getOrNull() ?: 0
                // For example, 120 stored rows with limit 100 only raise limit to 150, without the
                // server.
                if (stored > limit.value) {
                    limit.update { it + PAGE }
                    return@launch
                }
                // A null result (an exception) or a failed one leaves hasMoreOlder as it is, so a
                // later scroll to the top retries.
                val r = attempt { gw.loadOlder(chatId) }.getOrNull()
                if (r == null || r.failed) return@launch
                // The window grows by at least a page; a server page adding 80 rows grows it by
                // 80, so none of them falls outside the window.
                if (r.added > 0) limit.update { it + maxOf(PAGE, r.added) }
                // Updated even when nothing was added, which stops further loads once the server
                // reports no more.
                core.update { it.copy(hasMoreOlder = r.hasMore) }
            } finally {
                // The finally also clears the flag on early returns and on cancellation.
                core.update { it.copy(loadingOlder = false) }
            }
        }
    }

    /**
     * Only the loaded window counts; a stored message beyond limit is not in the feed.
     */
    internal fun inFeed(messageId: String): Boolean = messages.value.any { it.id == messageId }

    /** Scrolls to a message and lights it up for a moment. */
    internal fun highlight(messageId: String) {
        // seeking clears because the target is now known to be in the feed.
        core.update { it.copy(highlightId = messageId, highlightOn = true, seeking = false) }
        _events.trySend(ChatEvent.ScrollToMessage(messageId))
        highlightJob?.cancel()
        highlightJob = viewModelScope.launch {
            delay(HIGHLIGHT_MS)
            // The light turns off only if no newer highlight replaced the id in the meantime.
            core.update { if (it.highlightId == messageId) it.copy(highlightOn = false) else it }
        }
    }

    /** Shows a message in the chat, paging the older history in up to it when it isn't in the feed. */
    fun showMessage(messageId: String) {
        if (inFeed(messageId)) {
            highlight(messageId)
            return
        }
        // Bumping the revision makes any earlier seek or notification open stop at its next
        // current check.
        val revision = ++notificationRevision
        core.update { it.copy(seeking = true) }
        viewModelScope.launch {
            try {
                // False once onCleared has run.
                val owns = { !closed }
                // Waits for the first sync so paging starts from the newest messages.
                latestJob?.join()
                // Page by page, as at the top of the feed; a page that brings nothing ends the search.
                while (gw.findMessage(messageId) == null && core.value.hasMoreOlder && current(revision, this@ChatViewModel, owns)) {
                    val shown = limit.value
                    // onNearTop launches its work and returns; joining olderJob waits for the page
                    // it started, or for the one already running.
                    onNearTop()
                    olderJob?.join()
                    // When a round leaves limit unchanged, for example because the page failed or
                    // added nothing, the loop ends instead of spinning.
                    if (limit.value == shown) break
                }
                val found = highlightNotificationTarget(messageId, System.nanoTime(), revision, owns)
                // The snack shows only if this search is still the newest and the screen is still
                // open.
                if (!found && current(revision, this@ChatViewModel, owns)) snack("Сообщение недоступно")
            } finally {
                core.update { it.copy(seeking = false) }
            }
        }
    }

    /** Tap on a quote: go to the message it answers. */
    fun jumpToReply(m: ChatMessage) {
        val target = m.replyToId ?: return
        // A deleted original is reported at once, without a search.
        if (m.replyToDeleted) {
            snack("Сообщение удалено")
            return
        }
        showMessage(target)
    }

    /** Opens the message a notification points at, if the intent is still current. */
    fun openNotificationTarget(messageId: String, queuedAt: Long, isCurrent: Boolean) {
        // A stale intent does nothing, and no revision is bumped.
        if (!isCurrent) return
        val revision = ++notificationRevision
        core.update { it.copy(loadingTarget = true) }
        viewModelScope.launch {
            try {
                val owns = { !closed }
                // Tries once at once; if that fails and awaitNotificationTargetFound reports the
                // target found, it tries once more.
                if (!highlightNotificationTarget(messageId, queuedAt, revision, owns) &&
                    awaitNotificationTargetFound(messageId, queuedAt, revision, owns)
                ) {
                    highlightNotificationTarget(messageId, queuedAt, revision, owns)
                }
            } finally {
                // The finally clears the loading flag on every path, including cancellation.
                core.update { it.copy(loadingTarget = false) }
            }
        }
    }

    // ── read marks ─────────────────────────────────────────

    suspend fun onVisibleMessages(ids: Set<String>) {
        // Stored before the request so requestVisibleRead checks the tail against the latest
        // visible set.
        visibleIds = ids
        requestVisibleRead()
    }

    fun onIncomingShown() = requestVisibleRead()

    /** Marks the chat read once its newest message is on screen. */
    internal fun requestVisibleRead() {
        // A call made while a read runs is dropped here; after each job, onVisibleReadJobDone
        // receives its tail.
        if (closed || visibleReadJob?.isActive == true) return
        // The tail is the newest message whose isPending is false; with no such message the call
        // returns.
        val tail = renderedFeed.value.messages.firstOrNull { !it.isPending }?.id ?: return
        // Nothing is sent when this tail is already marked or is not on screen, for example when
        // the newest row is scrolled off.
        if (tail == readTail || tail !in visibleIds) return
        val revision = ++visibleReadRevision
        // A lazy start lets visibleReadJob be assigned and the watcher launched before the body
        // can run, so even a job that ends at once is seen through the field.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            attempt { gw.markVisibleRead(chatId, VisibleReadOwnsIntent(this@ChatViewModel, revision, tail)) }
                .onSuccess { if (current(this@ChatViewModel, revision, tail)) readTail = tail }
        }
        visibleReadJob = job
        // join returns even when the job failed or was cancelled, so onVisibleReadJobDone runs
        // after every request.
        viewModelScope.launch {
            job.join()
            onVisibleReadJobDone(job, tail)
        }
        job.start()
    }

    // ── selection ──────────────────────────────────────────

    fun toggleSelect(m: ChatMessage) = core.update { it.copy(selected = ChatFeed.toggle(it.selected, m)) }

    /** Day header tap while selecting: a fully picked day is cleared, any other is picked. */
    fun toggleDay(dayKey: Int) {
        // Read once, outside the update, so retries of the update lambda use the same zone.
        val zone = gw.zone()
        core.update { c ->
            val day = ChatFeed.daySelectable(messages.value, dayKey, zone)
            // An empty selectable day counts as not fully picked, so a tap tries to pick it.
            val all = day.isNotEmpty() && day.all { it.id in c.selected }
            c.copy(selected = ChatFeed.setDay(c.selected, messages.value, dayKey, !all, zone))
        }
    }

    fun selectWholeDay(dayKey: Int) = core.update {
        it.copy(selected = ChatFeed.setDay(it.selected, messages.value, dayKey, true, gw.zone()))
    }

    fun exitSelection() = core.update { it.copy(selected = emptySet()) }

    /** The selected messages, oldest first. */
    fun selectedMessages(): List<ChatMessage> =
        ChatFeed.selectedChronological(messages.value, core.value.selected)

    /** Which of the selected messages can be deleted and how many can't. */
    fun deletePlan(): DeletePlan {
        val me = gw.me.value
        // Messages canDelete refuses are only counted; the plan keeps the deletable ones in full.
        val (mine, foreign) = selectedMessages().partition { ChatFeed.canDelete(it, me) }
        return DeletePlan(mine, foreign.size)
    }

    fun confirmDelete(plan: DeletePlan) {
        // Selection ends before the calls, so the screen leaves selection mode at once.
        exitSelection()
        viewModelScope.launch {
            // Each false result counts as one failure.
            val failed = confirmDeleteResults(plan.deletable).count { !it }
            if (failed > 0) snack("Не удалось удалить: $failed")
        }
    }

    // ── message actions ────────────────────────────────────

    /** Deletes for everyone; a message not sent yet is only dropped here. */
    fun deleteMessage(m: ChatMessage) {
        // A message still local only leaves the pending queue; no delete call is made.
        if (m.isLocal) {
            dropPending(m)
            return
        }
        viewModelScope.launch {
            attempt { gw.deleteMessage(chatId, m.id) }.onFailure { snack(ApiErrors.message(it)) }
        }
    }

    fun react(m: ChatMessage, emoji: String) {
        // Local messages take no reactions.
        if (m.isLocal) return
        viewModelScope.launch {
            attempt { gw.react(chatId, m.id, emoji) }.onFailure { snack(ApiErrors.message(it)) }
        }
    }

    /** Chats a message can be forwarded to: every chat that can be written to, but this one. */
    fun forwardTargets(): List<ChatSummary> =
        chats.value.filter { it.id != chatId && !it.readOnly && !it.peerBlocked && it.systemKey == null }

    fun pickForwardTarget(target: ChatSummary) {
        forwardTarget = target
    }

    /** Forwards [single], or the selected messages when it is null, to the picked chat. */
    fun requestForward(single: ChatMessage?) {
        // The target is consumed, so a second request without a new pick does nothing.
        val target = forwardTarget ?: return
        forwardTarget = null
        // single wins over the selection, and only a bulk forward clears the selection.
        val items = single?.let(::listOf) ?: selectedMessages()
        if (single == null) exitSelection()
        appScope.launch {
            // Messages are forwarded one at a time in list order; a failure does not stop the
            // rest, and the snack reports how many failed.
            val failed = items.count { m -> attempt { gw.forward(target.id, m) }.isFailure }
            snack(if (failed == 0) "Переслано: ${target.title ?: "чат"}" else "Не удалось переслать: $failed")
        }
    }

    fun forwardOne(target: ChatSummary, m: ChatMessage) {
        // Sets the target and then forwards, so requestForward finds it.
        pickForwardTarget(target)
        requestForward(m)
    }

    fun openMessageInfo(m: ChatMessage) {
        // The dialog opens at once in a loading state.
        _messageInfo.value = MessageInfoUi(m, loading = true)
        viewModelScope.launch {
            val s = state.value
            // When the info call fails, a fallback is built from the message time, the read state
            // and the chat info.
            val info = attempt { gw.messageInfo(chatId, m.id) }.getOrNull()
                ?: MessageInfo.fallback(m.createdAt, core.value.readState, s.info.direct, s.info.title, s.info.avatarUrl)
            // The result applies only if the dialog is still open on the same message; a late
            // answer after a close or a switch is dropped.
            _messageInfo.update { it?.takeIf { ui -> ui.message.id == m.id }?.copy(info = info, loading = false) }
        }
    }

    fun closeMessageInfo() { _messageInfo.value = null }

    /** Sends the message's text to the announcements for review. */
    fun suggestAnnouncement(m: ChatMessage) {
        // A message with no text, or only whitespace, is not offered.
        val text = m.text?.trim().orEmpty()
        if (text.isEmpty()) return
        viewModelScope.launch {
            attempt { gw.publishAnnouncement(text) }
                .onSuccess { snack("Предложено в объявления") }
                .onFailure { snack(ApiErrors.message(it)) }
        }
    }

    // ── quotes ─────────────────────────────────────────────

    /** The surface the quotes of this chat belong to right now. */
    internal fun quoteScope(): QuoteScope =
        QuoteScope(gw.mentionEpoch(), gw.quoteVisibility(), chatId, gw.chat(chatId)?.clearedAt)

    /**
     * current re-reads quoteScope, so the context can compare it with the scope it was built for;
     * gw's invalidations and the local ones are merged into one stream.
     */
    internal fun quoteContext(scope: QuoteScope): ChatQuoteContext = ChatQuoteContext(
        resolver = quoteResolver,
        scope = scope,
        current = ::quoteScope,
        allowed = { s, id -> gw.quoteAllowed(s.chatId, id) },
        invalidations = merge(gw.quoteInvalidations, quoteInvalidationsLocal),
    )

    // ── pins ───────────────────────────────────────────────

    private suspend fun loadPins() {
        // One clock reading serves the cached parse.
        val now = Instant.ofEpochMilli(gw.nowMs())
        // Cached pins show first and pinIndex is left unclamped here, since the state clamps it
        // when it renders.
        gw.cachedPins(chatId)?.let { cached -> core.update { it.copy(pins = ChatPins.parseList(cached, now)) } }
        // Fresh pins replace the cache; a failed fetch keeps the cached list.
        attempt { gw.pins(chatId) }.getOrNull()?.let { fresh -> setPins(fresh) }
    }

    private fun setPins(json: kotlinx.serialization.json.JsonElement) {
        val pins = ChatPins.parseList(json, Instant.ofEpochMilli(gw.nowMs()))
        // Clamping keeps the bar's position valid for the new list length.
        core.update { it.copy(pins = pins, pinIndex = ChatPins.clampIndex(it.pinIndex, pins.size)) }
    }

    fun pinMessage(m: ChatMessage, hours: Int) {
        viewModelScope.launch {
            // A null response leaves the pins as they are; an error goes to a snack.
            attempt { gw.pinMessage(chatId, m.id, hours) }
                .onSuccess { it?.let(::setPins) }
                .onFailure { snack(ApiErrors.message(it)) }
        }
    }

    fun unpinMessage(m: ChatMessage) {
        viewModelScope.launch {
            attempt { gw.unpinMessage(chatId, m.id) }
                .onSuccess { it?.let(::setPins) }
                .onFailure { snack(ApiErrors.message(it)) }
        }
    }

    /** Tap on the pinned bar: shows the pin on display and turns to the next one. */
    fun onPinnedBarTap() {
        val s = state.value
        // Nothing happens when no pin is on display.
        val pin = s.shownPin ?: return
        // Turns from the rendered index using Core's pin count, while the pin shown is the one
        // from before the turn.
        core.update { it.copy(pinIndex = ChatPins.nextIndex(s.pinIndex, it.pins.size)) }
        showMessage(pin.id)
    }

    // ── chat actions ───────────────────────────────────────

    fun togglePinned() {
        // Sends the opposite of the summary flag at tap time; nothing here changes Core, so the
        // toggle shows only when the summaries update.
        val pinned = state.value.pinned
        viewModelScope.launch { attempt { gw.setPinned(chatId, !pinned) }.onFailure { snack(ApiErrors.message(it)) } }
    }

    fun toggleMuted() {
        val muted = state.value.muted
        viewModelScope.launch { attempt { gw.setMuted(chatId, !muted) }.onFailure { snack(ApiErrors.message(it)) } }
    }

    fun unblockPeer() {
        // Works only in chats with a peer.
        val peer = state.value.info.peerId ?: return
        viewModelScope.launch {
            attempt { gw.setBlocked(peer, false) }
                .onSuccess { snack("Разблокирован(а)") }
                .onFailure { snack(ApiErrors.message(it)) }
        }
    }

    fun startCall(video: Boolean) {
        val info = state.value.info
        if (!info.canCall) return
        // The last argument tells whether the chat has a peer.
        gw.startCall(chatId, info.title, video, info.peerId != null)
    }

    /** The members a group call can ring, for the picker. */
    suspend fun selectedCallRoster(): SelectedCallRoster {
        // Throws IllegalStateException when no user is signed in, so callers must handle it.
        val owner = gw.me.value?.id ?: error("нет пользователя")
        // The epoch is read before the members load, so startSelectedCall can reject a roster from
        // an older epoch.
        val epoch = gw.mentionEpoch()
        // The caller is left out of the roster.
        val members = gw.mentionMembers(chatId).members.filter { it.id != owner }
        return SelectedCallRoster(owner, epoch, members)
    }

    /** Rings the picked members; false when the roster belongs to another user or session. */
    fun startSelectedCall(roster: SelectedCallRoster, video: Boolean, selected: Set<String>): Boolean {
        // A roster built for another user or an older epoch rings no one.
        if (roster.owner != gw.me.value?.id || roster.epoch != gw.mentionEpoch()) return false
        // Only ids in both the roster and the selection ring; roster {a, b} with selection {b, c}
        // rings b alone.
        val ids = roster.members.map { it.id }.filter { it in selected }
        if (ids.isEmpty()) return false
        gw.startSelectedCall(chatId, state.value.info.title, video, ids)
        return true
    }

    /** Opens (or creates) the direct chat with a user. */
    fun openDirect(userId: String, name: String, avatarUrl: String?) {
        viewModelScope.launch {
            // On success the new route carries the name and avatar given here; its type is direct.
            attempt { gw.createDirect(userId) }
                .onSuccess { id ->
                    open(ChatRoute(chatId = id, title = name, peerId = userId, type = "direct", avatarUrl = avatarUrl))
                }
                .onFailure { snack(ApiErrors.message(it)) }
        }
    }

    // ── add people ─────────────────────────────────────────

    fun openAddPeople() {
        // Opens in a searching state and runs an empty query at once, without the debounce.
        _addPeople.value = AddPeopleState(searching = true)
        peopleSearchJob?.cancel()
        peopleSearchJob = viewModelScope.launch { runPeopleSearch("") }
    }

    fun closeAddPeople() {
        peopleSearchJob?.cancel()
        _addPeople.value = null
    }

    fun onPeopleQuery(q: String) {
        _addPeople.update { it?.copy(query = q) }
        peopleSearchJob?.cancel()
        peopleSearchJob = viewModelScope.launch {
            // Debounce: typing "a" then "ab" quickly cancels the search for "a" before its delay
            // ends.
            delay(PEOPLE_SEARCH_DELAY_MS)
            runPeopleSearch(q)
        }
    }

    private suspend fun runPeopleSearch(q: String) {
        // Each update is skipped when the dialog is closed, since the copy runs on a null state.
        _addPeople.update { it?.copy(searching = true, error = null) }
        val myId = gw.me.value?.id
        // If the members call fails, no one is filtered out as already in the chat.
        val already = attempt { gw.mentionMembers(chatId).members.map { it.id }.toSet() }.getOrDefault(emptySet())
        // The query is trimmed, and a null result counts as an empty list.
        attempt { gw.searchPeople(q.trim()).orEmpty() }
            .onSuccess { raw ->
                val people = raw.mapNotNull { it.toPerson() }.filter { it.id != myId && it.id !in already }
                // Excludes the current user and existing members.
                _addPeople.update { it?.copy(searching = false, results = people) }
            }
            .onFailure { e -> _addPeople.update { it?.copy(searching = false, error = ApiErrors.message(e)) } }
    }

    fun togglePerson(p: PersonPick) {
        _addPeople.update { s ->
            s ?: return@update null
            // picked is keyed by id, so a second tap removes the person and duplicates cannot
            // occur; a closed dialog stays null.
            s.copy(picked = if (s.picked.containsKey(p.id)) s.picked - p.id else s.picked + (p.id to p))
        }
    }

    fun confirmAddPeople() {
        val s = _addPeople.value ?: return
        // The saving flag blocks a second confirm while the call runs.
        if (s.picked.isEmpty() || s.saving) return
        _addPeople.update { it?.copy(saving = true) }
        viewModelScope.launch {
            // s is the snapshot taken before the call, so the snack counts the picks made at
            // confirm time.
            attempt { gw.addMembers(chatId, s.picked.keys.toList()) }
                .onSuccess {
                    _addPeople.value = null
                    snack("Добавлено в чат: ${s.picked.size}")
                }
                .onFailure { e -> _addPeople.update { it?.copy(saving = false, error = ApiErrors.message(e)) } }
        }
    }

    private fun JsonObject.toPerson(): PersonPick? {
        // An entry without a string id is skipped.
        val id = str("id") ?: return null
        // The display name falls back to the login, then to a fixed placeholder.
        val full = Names.composeFullName(str("lastName"), str("firstName"), str("middleName"), str("maidenName"))
        return PersonPick(
            id = id,
            name = full.ifBlank { str("login") ?: "Без имени" },
            login = str("login").orEmpty(),
            avatarUrl = str("avatarUrl"),
            firstName = str("firstName"),
            lastName = str("lastName"),
        )
    }

    /**
     * Only JSON string primitives count; numbers, booleans, null and nested values give null.
     */
    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    // ── socket ─────────────────────────────────────────────

    suspend fun onSocketEvent(e: SocketEvent) {
        // Read once per event and used by the typing and read checks.
        val myId = gw.me.value?.id
        when (e.name) {
            // Signals for another chat or from the current user give null and are ignored.
            ChatSocketEvents.TYPING -> ChatSocketEvents.typing(e.data, chatId, myId)?.let(::onTyping)
            // A read by someone else makes it fetch the whole read state again rather than patch
            // it.
            ChatSocketEvents.READ -> if (ChatSocketEvents.isForeignRead(e.data, chatId, myId)) {
                attempt { gw.readState(chatId) }.getOrNull()?.let { rs -> core.update { it.copy(readState = rs) } }
            }
            // Only a call for this chat sets the banner; the value is its video flag.
            ChatSocketEvents.CALL_ONGOING -> ChatSocketEvents.ongoingCallVideo(e.data, chatId)
                ?.let { video -> core.update { it.copy(callVideo = video) } }
            // Only a finished call in this chat clears the banner.
            ChatSocketEvents.CALL_CANCELLED -> if (ChatSocketEvents.isCallFinished(e.data, chatId)) {
                core.update { it.copy(callVideo = null) }
            }
            // Events not for the current peer leave presence as it is.
            ChatPresence.EVENT, ChatPresence.STATE -> core.update { c ->
                ChatPresence.applyEvent(e.data, state.value.info.peerId, c.presence)?.let { c.copy(presence = it) } ?: c
            }
            ChatPins.PINNED, ChatPins.UNPINNED -> {
                // When the event yields no pins, return leaves onSocketEvent, so nothing else runs
                // for that event.
                val pins = ChatPins.fromEvent(e.data, chatId, Instant.ofEpochMilli(gw.nowMs())) ?: return
                (e.data as? JsonObject)?.get("pins")?.let { gw.rememberPins(chatId, it) }
                // The pin index is clamped against the new list.
                core.update { it.copy(pins = pins, pinIndex = ChatPins.clampIndex(it.pinIndex, pins.size)) }
            }
            // After a reconnect the newest messages sync again; errors are swallowed by attempt.
            SOCKET_CONNECTED -> viewModelScope.launch { attempt { gw.syncLatest(chatId) } }
            else -> if (isCurrentGroupLeft(e, chatId, gw.mentionEpoch())) {
                // Any other event is checked as the group-left event for this chat under the
                // current epoch.
                _events.trySend(ChatEvent.LeftGroup(chatId))
            }
        }
    }

    /** A typer shows until a stop signal or [ChatSocketEvents.TYPING_CLEAR_MS] without news. */
    private fun onTyping(signal: TypingSignal) {
        // Typers without a user id are keyed by name.
        val key = signal.userId.ifEmpty { signal.name }
        // The old timer and row are removed first, so a repeat signal moves the typer to the end
        // with a fresh timer.
        typingJobs.remove(key)?.cancel()
        core.update { c -> c.copy(typers = c.typers.filter { (it.userId.ifEmpty { it.name }) != key }) }
        // A stop signal ends here, after the removal.
        if (!signal.typing) return
        // The avatar comes from the summary only when the typer is this chat's peer.
        val avatar = chats.value.firstOrNull { it.id == chatId }?.takeIf { it.peerId == signal.userId }?.avatarUrl
        core.update { c -> c.copy(typers = c.typers + Typer(signal.userId, signal.name, avatar)) }
        // Clears the typer after TYPING_CLEAR_MS unless a newer signal replaced this timer.
        typingJobs[key] = viewModelScope.launch {
            delay(ChatSocketEvents.TYPING_CLEAR_MS)
            typingJobs.remove(key)
            core.update { c -> c.copy(typers = c.typers.filter { (it.userId.ifEmpty { it.name }) != key }) }
        }
    }

    private suspend fun loadPresence(peer: String) {
        // Cached presence shows first.
        gw.cachedPresence(peer)?.let(ChatPresence::parse)?.let { p -> core.update { it.copy(presence = p) } }
        // A failed fetch or an unparsable answer keeps the cached presence.
        attempt { gw.presence(peer) }.getOrNull()?.let(ChatPresence::parse)?.let { p ->
            core.update { it.copy(presence = p) }
        }
    }

    /** The screen stopped or left: the typing signal ends. */
    fun onStop() {
        // Only the typing signal ends; message loads and socket handling go on.
        stopTyping()
    }

    override fun onCleared() {
        // Set first, so seeks and read requests still running see that the screen is gone; work in
        // appScope goes on.
        closed = true
        stopTyping()
        gw.chatClosed(chatId)
    }

    companion object {
        /**
         * A route type equal to this counts as not given, so the summary's type is used.
         */
        private const val DEFAULT_TYPE = "group"
        /**
         * The first window size and the step each older page adds.
         */
        const val PAGE = 50
        /**
         * How long a highlighted message stays lit.
         */
        private const val HIGHLIGHT_MS = 2_000L
        /**
         * Debounce for the people search.
         */
        private const val PEOPLE_SEARCH_DELAY_MS = 300L
        /**
         * The socket event on which the newest messages sync again.
         */
        private const val SOCKET_CONNECTED = "socket:connected"
    }
}

/** The notification or seek intent of [revision] is still the newest and still owned. */
internal fun current(revision: Long, vm: ChatViewModel, ownsIntent: () -> Boolean): Boolean =
    vm.notificationRevision == revision && ownsIntent()

/** The visible-read request [revision] is the newest and its newest message is still [tail]. */
internal fun current(vm: ChatViewModel, revision: Long, tail: String): Boolean =
    vm.visibleReadRevision == revision &&
        vm.renderedFeed.value.messages.firstOrNull { !it.isPending }?.id == tail
