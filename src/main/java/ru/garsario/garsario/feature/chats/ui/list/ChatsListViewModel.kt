/*
 * Turns cached, network and realtime chat data into one screen state for the chats list, and runs
 * the user's actions on that list. buildChatsListState is a pure function: it picks the loading,
 * error or ready board, filters and searches the chats, and trims the selection and typing labels.
 * ChatsListViewModel feeds it by combining repository flows with its own MutableStateFlows for
 * flags, view criteria, typing signals and discovery. Discovery first holds channel rows peeked
 * from the disk cache, then paged network results and global search hits. Refreshes, search jobs
 * and channel actions check that the signed-in account id is unchanged before they write results.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import retrofit2.Retrofit
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.channels.ChannelHeaders
import ru.garsario.garsario.feature.channels.ChannelsApi
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.feature.chats.data.LiveChatPresence
import ru.garsario.garsario.feature.chats.ui.chat.TypingSignal
import ru.garsario.garsario.feature.chats.ui.newchat.UserPick
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.reads.data.ReadsRepository
import ru.garsario.garsario.feature.settings.ui.SettingsBadge
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.feature.shell.HomeTabs
import ru.garsario.garsario.feature.users.data.UsersRepository

private const val FRESH_ENOUGH_MS = 5_000L

/** The most a user can keep pinned: pinning the sixth is refused. */
internal const val PIN_LIMIT_TEXT = "Можно закрепить не более 5 чатов"

/**
 * Build the whole screen state from the loaded chats + the view criteria.
 *
 * A loaded list is Ready; otherwise a failed fetch that is no longer loading
 * shows the error board, and anything else shows the loading board.
 */
internal fun buildChatsListState(
    list: List<ChatSummary>,
    loaded: Boolean,
    missedCalls: Int,
    isAdmin: Boolean,
    flags: ListFlags,
    view: ListView = ListView(),
    myId: String? = null,
    favorites: Set<String> = emptySet(),
    // Typing signals keyed by chat id.
    typing: Map<String, TypingSignal> = emptyMap(),
): ChatsListUiState {
    // The full list may hold more than personal chats; only the personal ones feed the shown list,
    // selection, archive and typing, while familyTabs still gets the whole list.
    val personal = personalChats(list)
    // Main chats feed the unread count and the list for a blank query; the id
    // set covers every personal chat.
    val mains = mainChats(personal)
    val privateIds = personal.mapTo(HashSet()) { it.id }

    // Example: loaded = false with failed = true and loading = true gives Loading; the same flags
    // with loading = false give Failed; loaded = true always wins.
    val body = when {
        loaded -> ChatsListBody.Ready
        flags.failed && !flags.loading -> ChatsListBody.Failed
        else -> ChatsListBody.Loading
    }

    val filter = view.filter
    val query = view.query
    // A blank query lists only the main chats; a search covers every personal chat.
    val searchScope = if (query.isBlank()) mains else personal
    // With a query "an" the search runs over every personal chat, so a match can come from outside
    // the main set.
    val active = filterChats(searchScope, filter, favorites, query)
    val archived = archivedChats(personal)

    return ChatsListUiState(
        body = body,
        personal = personal,
        families = familyTabs(list),
        unreadChats = mains.count { it.hasUnread },
        shown = active,
        missedCalls = missedCalls,
        archived = archived,
        favorites = favorites,
        // Drops selected ids of chats no longer in the list.
        selected = view.selected.filterTo(HashSet()) { it in privateIds },
        // Only chats present in the list keep a typing label.
        typing = typing.mapNotNull { (chatId, signal) ->
            val chat = personal.firstOrNull { it.id == chatId } ?: return@mapNotNull null
            // Labels depend on chat kind, so a signal for a chat missing from the list is dropped
            // rather than labelled.
            chatId to typingLabel(signal, chat.isDirect)
        }.toMap(),
        isAdmin = isAdmin,
        refreshing = flags.refreshing,
        myId = myId,
        filter = filter,
        query = query,
    )
}

/**
 * A 400 on pinning means the pin limit was hit; everything else goes through
 * the standard mapping.
 */
internal fun pinErrorText(e: Throwable): String =
    if (ApiErrors.status(e) == 400) PIN_LIMIT_TEXT else ApiErrors.message(e)

/** Список чатов: кэш → сеть → realtime. */
class ChatsListViewModel @Inject constructor(
    internal val chats: ChatListRepository,
    internal val reads: ReadsRepository,
    internal val missed: MissedCalls,
    internal val socket: SocketService,
    private val homeTabs: HomeTabs,
    internal val auth: AuthRepository,
    private val contactNames: ContactNames,
    private val livePresence: LiveChatPresence,
    internal val channelApi: ChannelsApi,
    private val users: UsersRepository,
    internal val disk: JsonDiskCache,
    internal val channelHeaders: ChannelHeaders,
    retrofit: Retrofit,
    searchApi: ChatsApi,
    tokens: TokenStorage,
    settingsBadge: SettingsBadge,
    val rowCalls: ChatRowCall,
) : ViewModel() {
    /** Глобальный поиск. */
    private val globalApi = retrofit.create(GlobalSearchApi::class.java)
    // The session is handed the current token session epoch as a lambda, so it reads the value at
    // each call instead of fixing it at construction.
    internal val globalSearch = GlobalSearchSession(
        viewModelScope,
        globalApi::search,
        GlobalSearchBlock(searchApi)::invoke,
        { tokens.sessionEpoch },
    )

    /** Бейдж Settings. */
    val settingsCount: StateFlow<Int> = settingsBadge.count

    // Holds loading, failed and refreshing; load and pullRefresh are the only writers here.
    private val flags = MutableStateFlow(ListFlags())

    /** Каналы считаются частью списка с первой секунды: read-through раннего диска. */
    internal data class Discovery(
        val mine: List<ChatSummary> = emptyList(),
        val channels: List<ChatSummary> = emptyList(),
        val users: List<UserPick> = emptyList(),
        val searching: Boolean = false,
        val error: String? = null,
        /** Список чатов уже подтверждала сеть. */
        val savedChats: Boolean = false,
    )
    // Read synchronously at construction so channels show in the first state; each cached object
    // is also registered in channelHeaders, and a row that fails to parse is skipped, not fatal.
    private val initialDiscovery = run {
        val mine = (disk.peek("channels_mine") as? JsonArray)
            .orEmpty().filterIsInstance<JsonObject>().mapNotNull { raw ->
                channelHeaders.remember(auth.state.value.user?.id, raw)
                runCatching { channelChatRow(raw) }.getOrNull()
            }
        // savedChats is true only when the disk holds exactly the boolean true that refreshList
        // writes after a confirmed fetch.
        Discovery(mine = mine, savedChats = disk.peek("chats_list_loaded") == JsonPrimitive(true))
    }
    // Written by refreshDirectory, setQuery and channelAction; the state flow merges its mine rows
    // into the chat list.
    internal val discovery = MutableStateFlow(initialDiscovery)
    internal var discoveryAccount: String? = auth.state.value.user?.id
    internal var searchJob: Job? = null
    internal var directoryJob: Job? = null
    // Ids of channels with a request in flight; a second action on the same channel is refused
    // while refreshDirectory stays idle.
    internal val channelActionsInFlight = mutableSetOf<String>()
    private val view = MutableStateFlow(ListView())
    /** Индикатор печати по чатам. */
    private val typing = MutableStateFlow<Map<String, TypingSignal>>(emptyMap())
    // Peer ids of the direct chats currently on screen, set by visibleChats; together with
    // screenActive it decides which peers livePresence watches.
    private val visiblePeers = MutableStateFlow<Set<String>>(emptySet())
    private val screenActive = MutableStateFlow(false)
    private val onlinePeers = livePresence
        .observe(visiblePeers, screenActive)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    // Started eagerly so favorites.value is already usable in the initial state and in
    // favoriteSelected.
    private val favorites = chats.favorites
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    private val account = auth.state.map { a ->
        Account(a.user?.id, a.user?.isAdmin == true)
    }

    // The list counts as loaded if the repository has loaded, the disk remembers a past success,
    // or any channel row exists; so cached channels alone skip the loading board. The online set
    // is combined in, so presence changes re-run build, but only the names reach it.
    val state: StateFlow<ChatsListUiState> = combine(
        combine(chats.current, chats.loaded, missed.count, account, favorites, ::Base),
        combine(flags, view, typing, ::Triple),
        combine(contactNames.names, onlinePeers) { names, online -> names to online },
        discovery,
    ) { base, (f, v, t), (names, _), d ->
        build(
            Base(
                list = mergeChannelRows(base.list, d.mine),
                loaded = base.loaded || d.savedChats || d.mine.isNotEmpty(),
                missed = base.missed,
                account = base.account,
                favorites = base.favorites,
            ),
            f, v, t, names,
        ).copy(foundChannels = d.channels, foundUsers = d.users, searchingGlobal = d.searching, globalError = d.error)
    }.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000),
        build(
            Base(
                list = mergeChannelRows(chats.current.value, initialDiscovery.mine),
                loaded = chats.loaded.value || initialDiscovery.savedChats || initialDiscovery.mine.isNotEmpty(),
                missed = missed.count.value,
                account = Account(auth.state.value.user?.id, auth.state.value.user?.isAdmin == true),
                favorites = favorites.value,
            ),
            f = flags.value,
            v = view.value,
            t = typing.value,
        ),
    )

    // trySend never suspends; once the buffer is full a message is dropped instead of blocking the
    // sender.
    internal val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()
    /** Общие long-press команды списка. Владелец scope — ViewModel: недокликанная
     *  команда не обрывается при уходе с экрана. */
    internal val commands = ChatRowCommands(chats, viewModelScope) { _messages.trySend(it) }
    // Starts at 0, so the first reconnect is never held back by the freshness check.
    private var lastFreshAt = 0L
    private var loadJob: Job? = null
    private val typingJobs = HashMap<String, Job>()

    // For a direct chat the contact name for peerId replaces the title, and the contact name for
    // lastSenderId replaces the sender name. Example: names = {u1: "Mom"} and a direct chat with
    // peerId u1 titled "Anna" shows "Mom".
    private fun build(
        b: Base,
        f: ListFlags,
        v: ListView,
        t: Map<String, TypingSignal>,
        names: Map<String, String> = contactNames.names.value,
    ) = buildChatsListState(
        list = b.list.map { c ->
            val title = if (c.isDirect) c.peerId?.let(names::get) ?: c.title else c.title
            val senderName = c.lastSenderId?.let(names::get) ?: c.lastSenderName
            c.copy(title = title, lastSenderName = senderName)
        },
        loaded = b.loaded,
        missedCalls = b.missed,
        isAdmin = b.account.isAdmin,
        flags = f,
        view = v,
        myId = b.account.id,
        favorites = b.favorites,
        typing = t,
    )

    // The socket and auth watchers are launched before load runs, so events that arrive during the
    // first fetch are not missed.
    init {
        // Typing, channel changes and reconnects arrive as socket events.
        viewModelScope.launch { watchSocketEvents() }
        viewModelScope.launch { syncAuthState() }
        viewModelScope.launch { watchAuthState(tokens) }
        load()
    }

    // Each new signal cancels the chat's old timer first. A typing signal shows for 5 s unless
    // refreshed; at 0 s and 3 s the label lasts until 8 s. A stop removes it at once.
    internal fun applyTyping(chatId: String, s: TypingSignal) {
        typingJobs.remove(chatId)?.cancel()
        if (!s.typing) { typing.update { it - chatId }; return }
        typing.update { it + (chatId to s) }
        // TTL на случай потерянного stopped.
        typingJobs[chatId] = viewModelScope.launch {
            delay(5_000)
            typing.update { it - chatId }
            typingJobs.remove(chatId)
        }
    }

    // A second call while a load runs is ignored, so failed is never cleared and reset by two jobs
    // in parallel.
    private fun load() {
        if (loadJob?.isActive == true) return
        flags.update { it.copy(loading = true, failed = false) }
        loadJob = viewModelScope.launch {
            val ok = refreshList()
            flags.update { it.copy(loading = false, failed = !ok) }
        }
    }

    /** Возвращает успех обновления списка. */
    private suspend fun refreshList(): Boolean {
        // The account is taken before the network call; if the user changed meanwhile, the success
        // marker is not written for the new account.
        val account = auth.state.value.user?.id
        // refreshDirectory only launches its own job, so the channel pages load in parallel with
        // the chat refresh.
        refreshDirectory()
        val refreshedList = chats.refresh()
        if (refreshedList) {
            lastFreshAt = System.currentTimeMillis()
            if (account != null && auth.state.value.user?.id == account) {
                disk.write("chats_list_loaded", JsonPrimitive(true))
            }
        }
        return refreshedList
    }

    // Example: a success at 10 000 ms and a reconnect at 13 000 ms differ by 3 000 < 5 000, so
    // nothing runs; at 16 000 ms a refresh starts.
    internal fun onReconnected() {
        if (loadJob?.isActive == true) return
        // Не обновляем список повторно в течение 5 секунд после успешного обновления.
        if (System.currentTimeMillis() - lastFreshAt < 5_000) return
        // With data already shown, a quiet refresh keeps the board as is; without it, load shows
        // the loading and error boards.
        if (chats.loaded.value) {
            viewModelScope.launch { refreshList() }
        } else {
            load() // первый вход без кэша
        }
    }

    fun retry() = load()
    // The loading flag is left alone; failed is set only when the refresh failed and nothing is
    // loaded, so a failed pull never hides a list already shown.
    fun pullRefresh() {
        if (flags.value.refreshing) return
        flags.update { it.copy(refreshing = true) }
        viewModelScope.launch {
            val listOk = refreshList()
            flags.update { it.copy(failed = !listOk && !chats.loaded.value, refreshing = false) }
            // The missed-call and directory refreshes run as child jobs after the list finishes
            // and do not delay clearing refreshing.
            launch { missed.refresh() }
            launch { refreshDirectory() }
        }
    }

    // Runs on each return to the screen; refreshDirectory drops the call itself when a directory
    // job or channel action is active.
    fun onResumed() {
        refreshDirectory()
        viewModelScope.launch { missed.refresh() }
    }

    fun setFilter(f: ChatFilter) = view.update { it.copy(filter = f) }
    // Each keystroke cancels the old search and clears its results before anything else, so stale
    // hits never stay under a new query.
    fun setQuery(q: String) {
        globalSearch.input(q)
        view.update { it.copy(query = q) }
        searchJob?.cancel()
        discovery.update { it.copy(channels = emptyList(), users = emptyList(), searching = false, error = null) }
        val needle = discoveryQuery(q)
        // A needle shorter than 2 characters leaves discovery cleared and searching false.
        if (needle.length < 2) return
        discovery.update { it.copy(searching = true) }
        val account = auth.state.value.user?.id
        searchJob = viewModelScope.launch {
            // The wait acts as a debounce: a keystroke within 350 ms cancels this job before any
            // request.
            delay(350)
            // Запрос нормализован один раз для обоих endpoint'ов.
            var error: String? = null
            // Both requests are tried even if one fails; if both fail, the user error overwrites
            // the channel error.
            val channels = try {
                channelApi.list(needle).also { page ->
                    page.forEach { channelHeaders.remember(account, it) }
                }.map(::channelChatRow)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { error = ApiErrors.message(e); emptyList() }
            val userRows = try {
                users.searchUsers(needle).mapNotNull(UserPick::fromJson)
                    // Оверлей имён из контактов по id.
                    .map { pick -> pick.copy(localName = contactNames.names.value[pick.id]) }
                    .filter { it.id != account }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { error = ApiErrors.message(e); emptyList() }
            // Results are dropped if the account changed or the query moved on while the requests
            // ran.
            if (auth.state.value.user?.id == account && view.value.query == q) {
                discovery.update {
                    it.copy(channels = channels, users = userRows, searching = false, error = error)
                }
            }
        }
    }

    /** Постраничная загрузка собственных каналов в discovery и на диск. */
    internal fun refreshDirectory() {
        // Skipped while a channel action is pending, so an older membership or mute state cannot
        // overwrite the optimistic row.
        if (channelActionsInFlight.isNotEmpty() || directoryJob?.isActive == true) return
        val account = auth.state.value.user?.id ?: return
        directoryJob = viewModelScope.launch {
            try {
                val rows = mutableListOf<JsonObject>()
                var before: String? = null
                // Pages are chained by the last row's id. Example: pages of 30, 30 and 12 rows
                // take three requests; a repeated cursor or a page without an id also stops the
                // loop.
                while (true) {
                    val page = channelApi.mine(before)
                    rows += page
                    val cursor = (page.lastOrNull()?.get("id") as? JsonPrimitive)?.content
                    if (page.size < 30 || cursor == null || cursor == before) break
                    before = cursor
                }
                // Rows fetched for an account that has since signed out are discarded, neither
                // shown nor saved to disk.
                if (auth.state.value.user?.id != account) return@launch
                rows.forEach { channelHeaders.remember(account, it) }
                discovery.update { it.copy(mine = rows.map(::channelChatRow)) }
                // Written last, so the next start's initialDiscovery peek sees the same rows as
                // this discovery.
                disk.write("channels_mine", JsonArray(rows))
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // Ошибка каталога не критична: остаётся прежний список.
            }
        }
    }

    /** Действие с каналом: запрос и локальный эффект. */
    fun channelAction(action: ChannelAction, row: ChatSummary) {
        // add returns false for an id already in flight, which makes a double tap a no-op.
        if (row.type != "channel" || !channelActionsInFlight.add(row.id)) return
        // The id was already added to the in-flight set, so an early return must remove it again
        // or the channel would stay locked.
        val account = auth.state.value.user?.id ?: run { channelActionsInFlight.remove(row.id); return }
        val channelId = row.id.removePrefix("channel:")
        // Не даём устаревшему directory refresh вернуть старый membership/mute.
        directoryJob?.cancel()
        val effect = when (action) {
            ChannelAction.Pin -> row.copy(pinned = true)
            ChannelAction.Unpin -> row.copy(pinned = false)
            ChannelAction.Mute -> row.copy(muted = true)
            ChannelAction.Unmute -> row.copy(muted = false)
            // Leaving makes no local change up front; the row disappears only after the server
            // confirms and the directory is refreshed.
            ChannelAction.Leave -> row
        }
        discovery.update { it.copy(mine = it.mine.map { c -> if (c.id == row.id) effect else c }) }
        viewModelScope.launch {
            // The finally block frees the channel before refreshDirectory runs below, else that
            // refresh would see it in flight and return.
            val failure = try {
                when (action) {
                    ChannelAction.Pin -> channelApi.pin(channelId, buildJsonObject { put("pinned", true) })
                    ChannelAction.Unpin -> channelApi.pin(channelId, buildJsonObject { put("pinned", false) })
                    ChannelAction.Mute -> channelApi.mute(channelId, buildJsonObject { put("muted", true) })
                    ChannelAction.Unmute -> channelApi.mute(channelId, buildJsonObject { put("muted", false) })
                    ChannelAction.Leave -> channelApi.unsubscribe(channelId)
                }
                null
            } catch (e: CancellationException) { throw e } catch (e: Exception) { ApiErrors.message(e) }
            finally { channelActionsInFlight.remove(row.id) }
            // On failure the original row is put back and the error is shown, but only for the
            // same account.
            if (failure != null) {
                if (auth.state.value.user?.id == account) discovery.update {
                    it.copy(mine = it.mine.map { c -> if (c.id == effect.id) row else c }, error = failure)
                }
                return@launch
            }
            if (auth.state.value.user?.id != account) return@launch
            if (action == ChannelAction.Leave) {
                // Local data of the channel is purged only after the unsubscribe succeeded.
                chats.purgeChannelData(row.id)
            }
            refreshDirectory()
        }
    }
    fun openStatuses() = homeTabs.select(HomeTab.Statuses)

    /** Opens (or creates) the direct chat with a person found in the search. */
    fun openDirect(userId: String, open: (ChatRoute) -> Unit) {
        // The user pick is read before the coroutine starts; if the user is no longer among the
        // found users the route gets an empty title and no avatar.
        val pick = state.value.foundUsers.firstOrNull { it.id == userId }
        viewModelScope.launch {
            try {
                // A reply without an id throws, and the catch turns it into a message like any
                // network error.
                val chatId = (chats.createDirect(userId)["id"] as? JsonPrimitive)?.content ?: error("сервер не вернул id чата")
                open(ChatRoute(chatId = chatId, title = pick?.fullName.orEmpty(), peerId = userId, type = "direct", avatarUrl = pick?.avatarUrl))
            } catch (e: CancellationException) { throw e } catch (e: Exception) { _messages.trySend(ApiErrors.message(e)) }
        }
    }

    /** Presence нужен только реально видимым диалогам. */
    fun visibleChats(ids: Set<String>) {
        // Only direct chats with a peer that is not blocked are watched; ids the state no longer
        // shows are ignored.
        visiblePeers.value = state.value.shown
            .filter { it.id in ids && it.isDirect && !it.peerBlocked }
            .mapNotNull { it.peerId }
            .toSet()
    }

    // When false, livePresence.observe gets an inactive screen together with the visible peers.
    fun presenceActive(active: Boolean) {
        screenActive.value = active
    }

    // ── селект-режим ──
    fun toggleSelected(chatId: String) = view.update {
        // Ids are not checked here; buildChatsListState later drops any that are not in the list.
        val picked = it.selected
        it.copy(selected = if (chatId in picked) picked - chatId else picked + chatId)
    }
    fun clearSelection() = view.update { it.copy(selected = emptySet()) }
    // The selected chats are read from the state before the selection is cleared, so the batch
    // keeps them.
    private fun takeSelection(): List<ChatSummary> {
        val ids = state.value.selectedChats
        clearSelection()
        return ids
    }
    fun pinSelected() {
        // shouldPin is the negation of allHave over pinned: a selection that allHave reports as
        // all pinned gets unpinned, any other gets pinned.
        val selection = takeSelection(); val shouldPin = !allHave(selection) { it.pinned }
        // The first failure is reported and stops the rest.
        viewModelScope.launch { pinSelected(selection, shouldPin) }
    }
    fun muteSelected() {
        // Same toggle rule as pinning, applied to the muted flag.
        val selection = takeSelection(); val shouldMute = !allHave(selection) { it.muted }
        viewModelScope.launch { muteSelected(selection, shouldMute) }
    }
    fun favoriteSelected() {
        // Favorites come from the eagerly started favorites flow, not from the rows themselves.
        val selection = takeSelection(); val shouldFavorite = !allHave(selection) { it.id in favorites.value }
        viewModelScope.launch { chats.setFavorite(selection.map { it.id }, shouldFavorite) }
    }
    /** Отмечаем прочитанными только реально непрочитанные. */
    fun markReadSelected() {
        // Rows without unread messages are dropped before either request is built.
        val selection = takeSelection().filter { it.hasUnread }
        viewModelScope.launch {
            // Channel, comment and group chats go in one batch call; an empty batch sends no
            // request, and a failure is swallowed by runCatching.
            selection.mapNotNull { row ->
                row.id.takeIf { (row.type ?: "") in listOf("channel", "comment", "group") }
            }.takeIf { it.isNotEmpty() }?.let { runCatching { reads.markAllRead(it) } }
            // DM: отметка только если видимый seq ещё актуален.
            selection.filterNot { (it.type ?: "") in listOf("channel", "comment", "group") }
                .forEach { row -> runCatching { reads.markAllReadIfVisibleSeqCurrent(row.id, row.lastMessageSeq ?: 0L) } }
        }
    }
}
