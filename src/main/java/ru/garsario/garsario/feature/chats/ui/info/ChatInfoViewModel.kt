/*
 * Backs the chat information screen for one chat given by its route. It merges screen-local data,
 * the chat list, favourites, the current user and media counts into one UI state. On creation it
 * loads the peer's presence, card and common chats, or the members of a group. Actions report
 * results as one-shot events through a channel. Leaving the group is handled by a separate
 * controller, and adding people uses a dialog state with a delayed search.
 */
package ru.garsario.garsario.feature.chats.ui.info

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.app.nav.ChatInfoRoute
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.model.SystemAccount
import ru.garsario.garsario.core.util.Names
import ru.garsario.garsario.feature.chats.data.ChatInfoRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatMember
import ru.garsario.garsario.feature.chats.data.ChatMembers
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.CommonGroup
import ru.garsario.garsario.feature.chats.data.GroupLeaveRepository
import ru.garsario.garsario.feature.chats.ui.chat.AddPeopleState
import ru.garsario.garsario.feature.chats.ui.chat.ChatInfo
import ru.garsario.garsario.feature.chats.ui.chat.ChatPresence
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenGateway
import ru.garsario.garsario.feature.chats.ui.chat.PeerPresence
import ru.garsario.garsario.feature.chats.ui.chat.PersonPick
import ru.garsario.garsario.feature.chats.ui.list.commandErrorText
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.MediaFavorites
import ru.garsario.garsario.feature.profile.data.PublicCard
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * The route is passed in through the assisted factory. All other dependencies come from injection.
 * The application scope is used only for work that must outlive the screen.
 */
class ChatInfoViewModel @AssistedInject internal constructor(
    @Assisted private val route: ChatInfoRoute,
    internal val gw: ChatScreenGateway,
    internal val repo: ChatInfoRepository,
    private val chatList: ChatListRepository,
    private val users: UsersRepository,
    private val mediaFavorites: MediaFavorites,
    private val groupLeave: GroupLeaveRepository,
    @ApplicationScope private val appScope: CoroutineScope,
) : ViewModel() {

    /**
     * Screen-local data that the repositories and gateway do not hold. Each loader changes only
     * its own fields. The *Loading flags are true only while there is nothing cached to show.
     */
    internal data class Core(
        val presence: PeerPresence? = null,
        val card: PublicCard? = null,
        val cardLoading: Boolean = false,
        val members: ChatMembers? = null,
        val membersLoading: Boolean = false,
        val membersUnavailable: Boolean = false,
        /** Общие группы с собеседником от сервера; null — ещё не загружено. */
        val serverCommon: List<CommonGroup>? = null,
        /** Чаты, где встречался собеседник (локальный фолбэк «Общих чатов»). */
        val hisChats: Set<String> = emptySet(),
        /** Серверный список общих чатов уже есть в кэше или запрос к серверу завершён. */
        val commonKnown: Boolean = false,
        val exporting: Boolean = false,
        val avatarUploading: Boolean = false,
    )

    val chatId: String = route.chatId

    /**
     * Every loader writes here through update with copy. Loaders launched at the same time in init
     * therefore never overwrite each other's fields.
     */
    internal val core = MutableStateFlow(Core())

    /** Счётчики медиа и избранного. */
    internal data class Counts(val media: Int?, val starred: Int)

    /**
     * Reads the same feed window (MEDIA_LIMIT messages) as mediaIndex. It is recalculated on the
     * Default dispatcher whenever the feed or the favourite ids emit.
     */
    private val counts: Flow<Counts> = combine(
        gw.feed(chatId, MEDIA_LIMIT), mediaFavorites.ids,
    ) { all, favorites -> CountsCalculator()(all, favorites) }.flowOn(Dispatchers.Default)

    /**
     * Started eagerly, so it works from creation. combine emits only once all five sources have
     * emitted, and until then initialState() is exposed. InfoStateBuilder receives this view
     * model.
     */
    val state: StateFlow<ChatInfoUiState> = combine(
        core, gw.chats, chatList.favorites, gw.me, counts,
    ) { c, chats, favs, me, n -> InfoStateBuilder(this)(c, chats, favs, me, n)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, initialState())

    /**
     * trySend on this buffered channel does not suspend. receiveAsFlow hands each event to one
     * collector only.
     */
    private val _events = Channel<ChatInfoEvent>(Channel.BUFFERED)
    val events: Flow<ChatInfoEvent> = _events.receiveAsFlow()
    /**
     * When a leave is acknowledged, the LeftGroup event is sent with a suspending send, and only
     * then is a chat list refresh requested.
     */
    private val leaveController = GroupLeaveController(
        chatId = chatId,
        scope = viewModelScope,
        epoch = LeaveSessionEpoch(groupLeave),
        leave = LeaveGroup(groupLeave),
        onAcknowledged = { left ->
            _events.send(ChatInfoEvent.LeftGroup(left))
            chatList.requestRefresh()
        },
    )
    val leaveState = leaveController.state

    /** Состояние диалога добавления участников в группу; null — закрыт. */
    private val _addPeople = MutableStateFlow<AddPeopleState?>(null)
    val addPeople: StateFlow<AddPeopleState?> = _addPeople.asStateFlow()
    /**
     * Holds the single running people search. Every new search cancels it first, so an older
     * result never overwrites a newer one.
     */
    private var peopleSearchJob: Job? = null

    init {
        // The chat summary is read once here. If it has no peer, neither does the route, and no
        // peer loading or socket collection is started.
        val summary = gw.chat(chatId)
        val info = resolveInfo(summary)
        // Прогрев: присутствие, визитка и общие чаты собеседника, участники группы.
        info.peerId?.let { peer ->
            viewModelScope.launch { loadPresence(peer) }
            viewModelScope.launch { loadCard(peer) }
            viewModelScope.launch { loadCommon(peer) }
            // Обновления присутствия и визитки собеседника по сокету.
            viewModelScope.launch { gw.socketEvents.collect(PeerPresenceCollector(peer, this@ChatInfoViewModel)) }
        }
        val kind = InfoMenu.kindOf(info)
        // Only group and family hub chats load members. For other kinds, members stays null.
        if (kind == InfoKind.Group || kind == InfoKind.FamilyHub)
            viewModelScope.launch { loadMembers() }
    }

    /** Открывает диалог «удалить группу / выйти». */
    fun requestLeave() = leaveController.request(resolveInfo(gw.chat(chatId)))

    /** Закрывает диалог выхода. */
    fun dismissLeave() = leaveController.dismiss()

    /** Подтверждает выход из группы. */
    fun confirmLeave() = leaveController.confirm(resolveInfo(gw.chat(chatId)))

    /**
     * Used only until state has its first combined value. myRole is null because members are not
     * loaded yet. A chat missing from the list gets unmuted, unpinned and a count of 0.
     */
    private fun initialState(): ChatInfoUiState {
        val summary = gw.chat(chatId)
        val info = resolveInfo(summary)
        return ChatInfoUiState(
            info = info,
            menu = InfoMenu.of(info, inChatList = summary != null, myRole = null, myId = gw.me.value?.id),
            me = gw.me.value,
            inChatList = summary != null,
            muted = summary?.muted ?: false,
            pinned = summary?.pinned ?: false,
            membersCountHint = summary?.membersCount ?: 0,
        )
    }

    /** Собирает [ChatInfo] из маршрута и саммари чата. */
    internal fun resolveInfo(s: ChatSummary?): ChatInfo {
        // For direct chats the summary's title wins over the route's title. For example, a direct
        // summary with a null title gives "", then the summary title again, then the "Переписка"
        // fallback.
        val routeTitle = if (s?.isDirect == true) s.title ?: "" else route.title
        val name = routeTitle.ifBlank { s?.title ?: "" }.ifBlank { "Переписка" }
        // The route type "group" is treated as unspecified, so the summary type wins. For example,
        // route "group" with summary "direct" gives "direct", while any other route type is kept
        // as given.
        val type = if (route.type == DEFAULT_TYPE) s?.type ?: route.type else route.type
        // The self-chat check comes before the system account check. A self chat is never shown
        // with the system title.
        val title = if (route.isSelf || s?.isSelf == true) {
            "Сообщение для себя"
        } else {
            val pid = route.peerId ?: s?.peerId
            if (SystemAccount.isSystem(pid)) "Система" else name
        }
        return ChatInfo(
            chatId = chatId,
            title = title,
            peerId = route.peerId ?: s?.peerId,
            type = type,
            systemKey = route.systemKey ?: s?.systemKey,
            avatarUrl = s?.avatarUrl ?: route.avatarUrl,
            familyId = route.familyId ?: s?.familyId,
            isSelf = route.isSelf || s?.isSelf == true,
        )
    }

    // ── онлайн ─────────────────────────────────────────────

    /** Общие чаты: сохранённый серверный список и локальный фолбэк, затем свежий ответ сервера. */
    private suspend fun loadCommon(peer: String) {
        // Loads in two phases. The saved list and the local fallback are shown first, and
        // commonKnown is true only if a saved list existed. Then the server is asked, and a failed
        // request keeps the saved list but still sets commonKnown.
        val server = repo.savedCommon(peer)
        val hisChats = attempt { repo.chatsWithSender(peer) }.getOrDefault(emptySet())
        core.update { it.copy(serverCommon = server, hisChats = hisChats, commonKnown = server != null) }
        val fresh = attempt { repo.common(peer) }.getOrNull()
        core.update { it.copy(serverCommon = fresh ?: it.serverCommon, commonKnown = true) }
    }

    private suspend fun loadPresence(peer: String) {
        // Cached presence is shown at once. A failed request or unparseable fresh presence leaves
        // the cached value in place.
        val cached = gw.cachedPresence(peer)?.let(ChatPresence::parse)
        if (cached != null) core.update { it.copy(presence = cached) }
        attempt { gw.presence(peer) }.getOrNull()?.let { fresh ->
            ChatPresence.parse(fresh)?.let { core.update { s -> s.copy(presence = it) } }
        }
    }

    /**
     * cardLoading is true only when there is no cached card. A failed fresh load keeps the cached
     * card and still clears the flag.
     */
    internal suspend fun loadCard(peer: String) {
        val cached = attempt { users.savedPublicProfile(peer)?.let { PublicCard.fromJson(it) } }.getOrNull()
        core.update { it.copy(card = cached, cardLoading = cached == null) }
        val fresh = attempt { PublicCard.fromJson(users.publicProfile(peer)) }.getOrNull()
        core.update { it.copy(card = fresh ?: it.card, cardLoading = false) }
    }

    /**
     * Also called again after members are added. Existing members stay visible until the new list
     * arrives.
     */
    private suspend fun loadMembers() {
        val cached = repo.savedMembers(chatId)
        core.update { it.copy(members = cached ?: it.members, membersLoading = cached == null) }
        attempt { repo.members(chatId) }
            .onSuccess { m -> core.update { it.copy(members = m, membersLoading = false, membersUnavailable = false) } }
            .onFailure { core.update {
                it.copy(
                    membersLoading = false,
                    membersUnavailable = it.members == null, // кэша не было и сеть отказала → «не удалось»
                )
            } }
    }

    // ── действия ───────────────────────────────────────────

    /** Звонок из меню: личный — собеседнику, групповой — если он доступен. */
    fun startCall(video: Boolean) {
        // Reads the combined state, so the check uses the latest info. A chat with a peer calls as
        // direct (true). Without a peer it calls only when a group call is allowed, and otherwise
        // does nothing.
        val info = state.value.info
        if (!info.canCall) return
        if (info.peerId != null) gw.startCall(chatId, info.title, video, true)
        else if (info.canGroupCall) gw.startCall(chatId, info.title, video, false)
    }

    private fun snack(text: String) { _events.trySend(ChatInfoEvent.Snack(text)) }

    private fun open(destination: Any) { _events.trySend(ChatInfoEvent.Open(destination)) }

    /** Как runCatching, но CancellationException пробрасывается дальше. */
    private inline fun <T> attempt(block: () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Success gives no message. Only a failure is reported as a snack.
     */
    fun setMuted(muted: Boolean) {
        viewModelScope.launch {
            attempt { gw.setMuted(chatId, muted) }.onFailure { snack(ApiErrors.message(it)) }
        }
    }

    fun setPinned(pinned: Boolean) {
        viewModelScope.launch {
            attempt { gw.setPinned(chatId, pinned) }.onFailure { snack(ApiErrors.message(it)) }
        }
    }

    fun setBlocked(blocked: Boolean) {
        // Does nothing when the chat has no peer.
        val peer = state.value.info.peerId ?: return
        viewModelScope.launch {
            attempt { chatList.setBlocked(peer, blocked) }
                .onSuccess { snack(if (blocked) "Заблокирован(а)" else "Разблокирован(а)") }
                .onFailure { snack(commandErrorText(it)) }
        }
    }

    fun setFavorite(favorite: Boolean) {
        viewModelScope.launch {
            // Ошибку молча игнорируем.
            attempt { chatList.setFavorite(listOf(chatId), favorite) }
        }
    }

    /** Загружает новое фото группы и обновляет его в списке чатов. */
    fun uploadGroupAvatar(file: File) {
        // The flag is set synchronously before launch, so a second tap during an upload returns
        // here.
        if (core.value.avatarUploading || !state.value.canChangeGroupAvatar) return
        core.update { it.copy(avatarUploading = true) }
        viewModelScope.launch {
            try {
                // The upload runs on the IO dispatcher. Its JSON result must have a string
                // avatarUrl.
                val uploaded = withContext(Dispatchers.IO) { AvatarUpload(this@ChatInfoViewModel, file)() }
                val path = uploaded.str("avatarUrl")
                    ?: error("Сервер не вернул фото группы")
                chatList.updateAvatar(chatId, path)
                chatList.refresh()
                snack("Фото группы обновлено")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An IllegalArgumentException shows its own message, or the fallback text when it
                // has none. Every other exception is formatted by ApiErrors.
                val message = if (e is IllegalArgumentException) e.message ?: "Не удалось открыть изображение"
                    else ApiErrors.message(e)
                snack(message)
            } finally {
                // finally clears the flag after success, failure or cancellation.
                core.update { it.copy(avatarUploading = false) }
            }
        }
    }

    /** Тап по участнику → личный диалог с ним. */
    fun openDirect(member: ChatMember) {
        viewModelScope.launch {
            // The id returned for the direct chat becomes the navigation target. The member's name
            // and avatar fill the route.
            attempt { gw.createDirect(member.id) }
                .onSuccess { id ->
                    open(
                        ChatRoute(
                            chatId = id,
                            title = member.name,
                            peerId = member.id,
                            type = "direct",
                            avatarUrl = member.avatarUrl,
                        ),
                    )
                }
                .onFailure { snack(ApiErrors.message(it)) }
        }
    }

    /** Тап по группе/семье в «Общих чатах». */
    fun openGroup(g: CommonGroup) {
        // Navigates at once with no network call. The route has no peerId.
        open(
            ChatRoute(
                chatId = g.id,
                title = g.title,
                type = g.type,
                avatarUrl = g.avatarUrl,
                familyId = g.familyId,
            ),
        )
    }

    // ── содержимое чата ────────────────────────────────────

    /** Цели пересылки визитки: все чаты списка, кроме системных и текущего. */
    fun shareTargets(): List<ChatSummary> = chatList.current.value
        .filter { !it.isSystem && it.id != chatId }

    /** Пересылает визитку собеседника в выбранный чат. */
    fun shareContact(target: ChatSummary) {
        // The card and title are taken as they are at the moment of the tap.
        val s = state.value
        val text = ChatInfoRules.contactText(s.card, s.info.title)
        // appScope: отправка не отменяется при уходе с экрана.
        appScope.launch {
            attempt { gw.enqueueText(target.id, text, null) }
                .onSuccess { snack("Контакт отправлен: ${target.title ?: "чат"}") }
                .onFailure { snack(ApiErrors.message(it)) }
        }
    }

    /** Экспорт локальной истории в текстовый файл (до [EXPORT_LIMIT] сообщений). */
    fun export() {
        // Guards against running two exports at once. The flag is cleared at the end of the
        // launched block.
        if (core.value.exporting) return
        core.update { it.copy(exporting = true) }
        viewModelScope.launch {
            val s = state.value
            val now = Instant.ofEpochMilli(gw.nowMs())
            val file = attempt {
                // Экспорт — один снимок ленты (newest-first), не live-коллекция.
                val messages = gw.feed(chatId, EXPORT_LIMIT).first().asReversed()
                val me = gw.me.value
                val myName = me?.let { Names.composeFullName(it.lastName, it.firstName) }
                val text = ChatInfoRules.exportText(s.info.title, messages, me?.id, myName, gw.zone(), now)
                // Writing the file runs on the IO dispatcher. Any failure in the block gives a
                // null file.
                withContext(Dispatchers.IO) { ExportFileWriter(s, now, this@ChatInfoViewModel, text)() }
            }.getOrNull()
            // Every failure, whatever its cause, ends in the same generic snack.
            if (file != null) _events.trySend(ChatInfoEvent.ShareFile(file, s.info.title))
            else snack("Не удалось подготовить файл переписки")
            core.update { it.copy(exporting = false) }
        }
    }

    /** The chat's media, links and files; with [starred] only those of the messages in the favourites. */
    fun mediaIndex(starred: Boolean): Flow<ChatMediaIndex> = combine(
        gw.feed(chatId, MEDIA_LIMIT), mediaFavorites.ids,
    ) { all, favorites ->
        val index = ChatInfoRules.index(all)
        if (starred) ChatInfoRules.starred(index, favorites) else index
    }.flowOn(Dispatchers.Default)

    // ── добавление участников ──────────────────────────────

    fun openAddPeople() {
        // Opens the dialog already marked as searching and runs an empty-query search at once,
        // without the typing delay.
        _addPeople.value = AddPeopleState(searching = true)
        peopleSearchJob?.cancel()
        peopleSearchJob = viewModelScope.launch { runPeopleSearch("") }
    }

    fun closeAddPeople() {
        peopleSearchJob?.cancel()
        _addPeople.value = null
    }

    /**
     * The query is shown immediately, and the search runs PEOPLE_SEARCH_DELAY_MS after the last
     * keystroke. For example, typing "a" then "ab" within 300 ms cancels the first job, so only
     * "ab" is searched.
     */
    fun onPeopleQuery(q: String) {
        _addPeople.update { it?.copy(query = q) }
        peopleSearchJob?.cancel()
        peopleSearchJob = viewModelScope.launch {
            delay(PEOPLE_SEARCH_DELAY_MS)
            runPeopleSearch(q)
        }
    }

    /**
     * Uses it?.copy throughout. If the dialog was closed in the meantime, its state stays null and
     * the results are dropped.
     */
    private suspend fun runPeopleSearch(q: String) {
        _addPeople.update { it?.copy(searching = true, error = null) }
        val myId = gw.me.value?.id
        // A snapshot of the current members. While members are not loaded, nobody is excluded.
        val already = (core.value.members?.members?.map { it.id } ?: emptyList()).toSet()
        attempt { gw.searchPeople(q.trim()).orEmpty() }
            .onSuccess { raw ->
                val people = raw.mapNotNull { it.toPerson() }
                    // Себя и уже состоящих в группе не предлагаем.
                    .filter { it.id != myId && it.id !in already }
                _addPeople.update { it?.copy(searching = false, results = people) }
            }
            .onFailure {
                _addPeople.update { s -> s?.copy(searching = false, error = ApiErrors.message(it)) }
            }
    }

    fun togglePerson(p: PersonPick) {
        _addPeople.update { s ->
            s ?: return@update null
            // Toggles by id. A second tap on the same person removes them.
            val picked = if (s.picked.containsKey(p.id)) s.picked - p.id else s.picked + (p.id to p)
            s.copy(picked = picked)
        }
    }

    fun confirmAddPeople() {
        // The picked ids and count are taken from this snapshot. The saving flag blocks a second
        // confirm while the request runs.
        val s = _addPeople.value ?: return
        if (s.picked.isEmpty() || s.saving) return
        _addPeople.update { it?.copy(saving = true) }
        viewModelScope.launch {
            attempt { gw.addMembers(chatId, s.picked.keys.toList()) }
                .onSuccess {
                    _addPeople.value = null
                    snack("Добавлено в чат: ${s.picked.size}")
                    loadMembers()
                }
                .onFailure { _addPeople.update { x -> x?.copy(saving = false, error = ApiErrors.message(it)) } }
        }
    }

    private fun JsonObject.toPerson(): PersonPick? {
        // Entries without a string id are dropped by mapNotNull.
        val id = str("id") ?: return null
        val full = Names.composeFullName(str("lastName"), str("firstName"), str("middleName"), str("maidenName"))
        // The name falls back first to the login, then to "Без имени".
        val name = full.ifBlank { str("login") ?: "Без имени" }
        return PersonPick(
            id = id,
            name = name,
            login = str("login").orEmpty(),
            avatarUrl = str("avatarUrl"),
            firstName = str("firstName"),
            lastName = str("lastName"),
        )
    }

    /**
     * Returns a value only for JSON string primitives. Missing keys, numbers, JSON null and
     * objects give null.
     */
    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    @AssistedFactory
    interface Factory { fun create(route: ChatInfoRoute): ChatInfoViewModel }

    companion object {
        private const val DEFAULT_TYPE = "group"
        /**
         * Caps the feed window used by both the counts and the media index.
         */
        const val MEDIA_LIMIT = 5000
        /**
         * Caps the number of messages read for one export.
         */
        const val EXPORT_LIMIT = 50000
        private const val EXPORT_DIR = "chat_export"
        private const val PEOPLE_SEARCH_DELAY_MS = 300L
    }
}
