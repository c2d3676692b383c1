/*
 * Backs the screen for starting a chat: the user opens a direct chat with one person, picks
 * several people for a group, opens a chat with themself, or searches and browses the user
 * directory. All screen data lives in one NewChatUiState inside a MutableStateFlow, and one-off
 * navigation and messages go out through a buffered channel. Each network call records the token
 * session epoch when it starts and drops its result if the epoch has changed since; several also
 * check that the signed-in user id is unchanged. Flows started in init keep the recent peers,
 * frequent people and phone-book names current. The creating flag stops a second create request
 * from starting while one is running.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.Retrofit
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.model.SystemAccount
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.db.ChatsDao
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Dependencies come by injection; SavedStateHandle holds the navigation arguments isGroup and
 * withUserId.
 */
class NewChatViewModel @Inject constructor(
    private val users: UsersRepository,
    internal val chats: ChatListRepository,
    internal val auth: AuthRepository,
    private val names: ContactNames,
    internal val tokens: TokenStorage,
    internal val chatsDao: ChatsDao,
    retrofit: Retrofit,
    savedState: SavedStateHandle,
) : ViewModel() {
    /**
     * A missing argument means false; when true, the screen opens in group mode with the official
     * flag already on.
     */
    val isGroup: Boolean = savedState["isGroup"] ?: false
    private val selfApi: SelfChatApi = retrofit.create(SelfChatApi::class.java)
    /**
     * choosingGroup also starts true when a withUserId argument is present, so that person is
     * added to a group selection rather than opened as a direct chat. isAdmin and selfId are read
     * once from the auth state at construction.
     */
    internal val _state = MutableStateFlow(
        NewChatUiState(
            choosingGroup = isGroup || savedState.get<String>("withUserId") != null,
            officialGroup = isGroup,
            isAdmin = auth.state.value.user?.isAdmin ?: false,
            selfId = auth.state.value.user?.id,
        ),
    )
    val state: StateFlow<NewChatUiState> = _state.asStateFlow()
    /**
     * trySend on a BUFFERED channel never suspends; through receiveAsFlow each event reaches only
     * one collector.
     */
    internal val _events = Channel<NewChatEvent>(Channel.BUFFERED)
    val events: Flow<NewChatEvent> = _events.receiveAsFlow()
    /**
     * Kept so each new query can cancel the search still running for the previous one.
     */
    internal var searchJob: Job? = null
    /**
     * Starts as the session epoch at construction.
     */
    internal var ownerEpoch = tokens.sessionEpoch

    init {
        // A new session starts the screen over for the account now signed in.
        viewModelScope.launch { SessionEpochFlow(auth.state, this@NewChatViewModel).collect(OwnerEpochCollector(this@NewChatViewModel)) }
        // Phone-book names take over the directory's names.
        viewModelScope.launch { names.names.collect(DirectoryPicksCollector(this@NewChatViewModel)) }
        // distinctUntilChanged on selfId means other state updates do not recompute the recent
        // list. A phone-book name replaces a person's localName only when names.name returns
        // non-null.
        viewModelScope.launch {
            // The peers of the latest direct chats, recomputed when the chats or the account change.
            combine(
                chats.current,
                _state.map { it.selfId }.distinctUntilChanged(),
            ) { list, selfId -> recentPeers(list, selfId) }
                .collect { people ->
                    _state.update { it.copy(recent = people.map { person -> person.copy(localName = names.name(person.id) ?: person.localName) }) }
                }
        }
        // combine emits nothing until all three flows have emitted once. flatMapLatest cancels the
        // previous owner's inner flow when the session pair changes.
        viewModelScope.launch {
            // The people written to most over the last 30 days, from this PC's saved history.
            combine(
                chats.current,
                DirectoryFlow(_state).distinctUntilChanged(),
                SessionPairFlow(auth.state, this@NewChatViewModel).distinctUntilChanged()
                    .flatMapLatest { owner -> flow { NewChatFlatMapLatest(this@NewChatViewModel)(this, owner) } },
            ) { list, directory, measured -> FrequentPeopleMapper()(list, directory, measured) }
                .collect(FrequentPeopleCollector(this@NewChatViewModel))
        }
        // Starts the first directory load; it does nothing if no one is signed in yet.
        loadDirectory()
        savedState.get<String>("withUserId")?.let { userId ->
            val epoch = tokens.sessionEpoch
            if (!SystemAccount.isSystem(userId)) viewModelScope.launch {
                // Failures to fetch or parse the profile become null and end the coroutine
                // silently. Cancellation is rethrown so the scope can still stop it.
                val pick = try {
                    UserPick.fromJson(users.publicProfile(userId))
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    null
                } ?: return@launch
                if (tokens.sessionEpoch != epoch) return@launch
                // The person is not added if they are the signed-in user or are already selected,
                // so a repeated emission cannot add them twice.
                if (pick.id != auth.state.value.user?.id) {
                    _state.update {
                        if (it.isSelected(pick.id)) it
                        else it.copy(selected = it.selected + pick.copy(localName = names.name(pick.id)))
                    }
                }
            }
        }
    }

    /**
     * Only switches group mode on; nothing in this class switches it back off.
     */
    fun chooseGroup() {
        _state.update { it.copy(choosingGroup = true) }
    }

    /**
     * Checks the live auth state, not the cached isAdmin, so calls from a non-admin do nothing.
     */
    fun officialGroup(value: Boolean) {
        if (auth.state.value.user?.isAdmin == true) {
            _state.update { it.copy(officialGroup = value) }
        }
    }

    /**
     * The directory is the result of searching with an empty query. The signed-in user and system
     * accounts are filtered out, and phone-book names are applied.
     */
    fun loadDirectory() {
        val current = _state.value
        // Stops a second load from starting while one is in flight.
        if (current.directoryLoading) return
        val me = auth.state.value.user?.id ?: return
        val epoch = tokens.sessionEpoch
        _state.update { it.copy(directoryLoading = true, directoryError = null) }
        viewModelScope.launch {
            try {
                val directory = users.searchUsers("")
                    .mapNotNull(UserPick::fromJson)
                    .filter { it.id != me && !SystemAccount.isSystem(it.id) }
                    .map { it.copy(localName = names.name(it.id)) }
                // Drop results that arrive after a session or account change.
                if (tokens.sessionEpoch == epoch && auth.state.value.user?.id == me) {
                    _state.update { it.copy(directory = directory, directoryLoading = false) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (tokens.sessionEpoch == epoch && auth.state.value.user?.id == me) {
                    _state.update { it.copy(directoryLoading = false, directoryError = ApiErrors.message(e)) }
                }
            }
        }
    }

    /**
     * Ignored while another create is running or when no one is signed in.
     */
    fun selfChat() {
        if (_state.value.creating || auth.state.value.user == null) return
        val epoch = tokens.sessionEpoch
        _state.update { it.copy(creating = true) }
        viewModelScope.launch {
            try {
                try {
                    // The request carries the epoch it was started under.
                    val route = selfChatRoute(selfApi.open(RequestSessionEpoch(epoch)))
                    if (tokens.sessionEpoch != epoch) return@launch
                    // The chat list is asked to refresh before the Open event is sent.
                    chats.requestRefresh()
                    _events.trySend(NewChatEvent.Open(route))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (tokens.sessionEpoch != epoch) return@launch
                    val status = ApiErrors.status(e)
                    // 404 or 405 is read as the server not offering self chats.
                    val unavailable = status == 404 || status == 405
                    _events.trySend(
                        NewChatEvent.Message(
                            if (unavailable) "Сообщения для себя ещё не доступны на сервере. Можно повторить после обновления."
                            else ApiErrors.message(e, when (e) {
                                is IllegalStateException, is IllegalArgumentException -> "Сервер вернул неподдерживаемый ответ чата для себя."
                                else -> "Ошибка сети. Проверьте подключение."
                            }),
                        ),
                    )
                }
            } finally {
                // When the epoch has changed, the creating flag is left as it is.
                if (tokens.sessionEpoch == epoch) _state.update { it.copy(creating = false) }
            }
        }
    }

    /**
     * In group mode a tap only toggles the person's selection. Otherwise a direct chat is created
     * and opened, except for the user themself and system accounts.
     */
    fun openPerson(user: UserPick) {
        if (_state.value.choosingGroup) {
            toggle(user)
            return
        }
        if (_state.value.creating || user.id == auth.state.value.user?.id || SystemAccount.isSystem(user.id)) return
        val me = auth.state.value.user?.id ?: return
        val epoch = tokens.sessionEpoch
        _state.update { it.copy(creating = true) }
        viewModelScope.launch {
            try {
                try {
                    val chat = chats.createDirect(user.id)
                    // The id must be a JSON string: a reply {"id": 5} fails isString and reaches
                    // error(), whose IllegalStateException is caught below and shown as a message.
                    val chatId = (chat["id"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                        ?: error("сервер не вернул id чата")
                    if (tokens.sessionEpoch != epoch) return@launch
                    // Also dropped if a different account has signed in under the same epoch.
                    if (auth.state.value.user?.id != me) return@launch
                    _events.trySend(
                        NewChatEvent.Open(
                            ChatRoute(
                                chatId = chatId,
                                title = user.fullName,
                                peerId = user.id,
                                type = "direct",
                                avatarUrl = user.avatarUrl,
                            ),
                        ),
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (tokens.sessionEpoch != epoch || auth.state.value.user?.id != me) return@launch
                    _events.trySend(NewChatEvent.Message(ApiErrors.message(e)))
                }
            } finally {
                if (tokens.sessionEpoch == epoch) _state.update { it.copy(creating = false) }
            }
        }
    }

    /**
     * Titles longer than 120 characters are cut to their first 120.
     */
    fun onTitle(value: String) {
        _state.update { it.copy(title = value.take(120)) }
    }

    fun onQuery(value: String) {
        _state.update { it.copy(query = value) }
        val epoch = tokens.sessionEpoch
        searchJob?.cancel()
        val normalized = value.trim()
        if (normalized.length < 2) {
            _state.update { it.copy(searching = false, searched = false, results = emptyList(), searchError = null) }
            return
        }
        _state.update { it.copy(searching = true, searched = false, results = emptyList(), searchError = null) }
        searchJob = viewModelScope.launch {
            try {
                // The signed-in user is read when results arrive, not when the search starts.
                val found = users.searchUsers(normalized.removePrefix("@"))
                    .mapNotNull(UserPick::fromJson)
                    .filter { it.id != auth.state.value.user?.id && !SystemAccount.isSystem(it.id) }
                    .map { it.copy(localName = names.name(it.id)) }
                // Only apply results for the query that is still in the field.
                if (
                    tokens.sessionEpoch == epoch &&
                    _state.value.query == value
                ) {
                    _state.update { it.copy(searching = false, searched = true, results = found, searchError = null) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A stale failure is dropped the same way as stale results, so an old error never
                // replaces a newer query's state.
                if (
                    tokens.sessionEpoch == epoch &&
                    _state.value.query == value
                ) {
                    _state.update {
                        it.copy(
                            searching = false,
                            searched = true,
                            results = emptyList(),
                            searchError = ApiErrors.message(e),
                        )
                    }
                }
            }
        }
    }

    /**
     * Selection is keyed by id, so a second toggle of the same person removes them. The user
     * themself and system accounts are never added.
     */
    fun toggle(user: UserPick) {
        if (user.id == auth.state.value.user?.id || SystemAccount.isSystem(user.id)) return
        _state.update {
            if (it.isSelected(user.id)) it.copy(selected = it.selected.filterNot { selected -> selected.id == user.id })
            else it.copy(selected = it.selected + user)
        }
    }

    /**
     * Every entry with this id is removed; an unknown id leaves the list as it is.
     */
    fun remove(id: String) {
        _state.update { it.copy(selected = it.selected.filterNot { user -> user.id == id }) }
    }

    /**
     * Reads a single state snapshot so the title and participants match. An empty selection only
     * sends a message and never sets creating.
     */
    fun create() {
        val snapshot = _state.value
        if (snapshot.creating) return
        if (snapshot.selected.isEmpty()) {
            _events.trySend(NewChatEvent.Message("Выберите участников"))
            return
        }
        val title = newChatTitle(snapshot.title, snapshot.selected)
        val participants = snapshot.selected.map(UserPick::id)
        val epoch = tokens.sessionEpoch
        // creating is set before the task starts, so a second tap returns early.
        _state.update { it.copy(creating = true) }
        // Creates a group (official) or a private chat, then opens it.
        viewModelScope.launch { NewChatCreateTask(snapshot, this@NewChatViewModel, title, participants, epoch).execute() }
    }

}
