/*
 * Drives the chat mini-games screen for one chat, user and session, all held in a Room. observe
 * binds the Room, then refreshes on a timer and on socket events. open, back, create, action and
 * invite change the selection or send writes. refresh and post share the requests mutex, so a read
 * and a write never overlap. Every response is dropped unless the Room is still current and
 * selectionVersion is unchanged. Other actions return early until observe has set room.
 */
package ru.garsario.garsario.feature.games

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import retrofit2.HttpException
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatOutbox

/**
 * Yields content only for JSON string primitives; a number, boolean or JsonNull at the key gives
 * null.
 */
internal fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Null when the key is missing, the value is not a primitive, or it does not read as an Int.
 */
internal fun JsonObject.number(key: String): Int? = (get(key) as? JsonPrimitive)?.intOrNull

/**
 * Non-object elements are skipped; a missing or non-array value gives an empty list.
 */
internal fun JsonObject.objects(key: String): List<JsonObject> =
  ((get(key) as? JsonArray)?.mapNotNull { it as? JsonObject }).orEmpty()

/**
 * Never null: a missing or non-object value becomes an empty object.
 */
internal fun JsonObject.objectAt(key: String): JsonObject =
  get(key) as? JsonObject ?: JsonObject(emptyMap())

// The same helpers in call form, as the boards use them.
@JvmName("textOf")
internal fun text(obj: JsonObject, key: String): String? = obj.text(key)
/**
 * Each JvmName keeps the call-form function apart from its extension twin, since both compile to
 * the same static signature (JsonObject, String).
 */
@JvmName("numberOf")
internal fun number(obj: JsonObject, key: String): Int? = obj.number(key)
@JvmName("objectsOf")
internal fun objects(obj: JsonObject, key: String): List<JsonObject> = obj.objects(key)
@JvmName("objectAtOf")
internal fun objectAt(obj: JsonObject, key: String): JsonObject = obj.objectAt(key)

class ChatGamesViewModel @Inject constructor(
    repository: ChatGamesRepository,
    private val tokens: TokenStorage,
    private val auth: AuthRepository,
    private val socket: SocketService,
    private val outbox: ChatOutbox,
) : ViewModel() {
    private val api = repository.api
    // Shared by refresh and post; kotlinx Mutex is not reentrant, so code holding it must not call
    // refresh.
    private val requests = Mutex()
    private val mutableState = MutableStateFlow(ChatGamesState())
    internal val state: StateFlow<ChatGamesState> = mutableState.asStateFlow()
    // Null until observe runs; current() compares against it to reject work for a replaced chat,
    // user or session.
    private var room: Room? = null
    // Bumped on every selection change; refresh compares its snapshot to drop responses for an
    // older selection.
    private var selectionVersion = 0L

    fun currentOwner(userId: String): Boolean {
        val owner = room ?: return false
        // True only for the observed user while the Room still matches the session epoch and
        // logged-in user.
        return owner.userId == userId && current(owner)
    }

    suspend fun observe(chatId: String, userId: String): Unit = coroutineScope {
        val owner = Room(chatId, userId, RequestSessionEpoch(tokens.sessionEpoch))
        // A differing Room bumps the version and resets state, so the old chat's games never show
        // under the new one.
        if (room != owner) {
            room = owner
            selectionVersion++
            mutableState.value = ChatGamesState()
        }
        // Child of coroutineScope. Events from another epoch are ignored. A reconnect refreshes,
        // as does a game change in this chat while on the list or on that same game.
        val socketJob = launch {
            socket.events.collect { event ->
                if (event.originEpoch != owner.epoch.value) return@collect
                val data = event.data as? JsonObject
                val ui = state.value
                if (event.name == "socket:connected" ||
                    (event.name == "chat:gameChanged" && data?.text("chatId") == chatId &&
                        (ui.selected == null || ui.selected == data.text("gameId")))
                ) refresh(owner)
            }
        }
        try {
            // Polls faster while the games are reachable
            while (current(owner)) {
                refresh(owner)
                // Read after refresh, so a failed refresh that clears available drops the loop to
                // 25 s.
                delay(if (state.value.available) 10_000 else 25_000)
            }
            // Resets only if this call still owns room; a newer observe keeps its own state.
            if (room == owner) mutableState.value = ChatGamesState()
        } finally {
            // Without this, coroutineScope would wait forever for the endless socket collector.
            socketJob.cancel()
        }
    }

    fun open(gameId: String) {
        val ui = state.value
        // Ignores ids absent from the current list, and any change while a write is in flight.
        if (!ui.available || ui.posting || ui.games.none { it.text("id") == gameId }) return
        select(gameId)
    }

    fun back() {
        if (!state.value.posting) select(null)
    }

    fun reload() {
        val owner = room
        if (owner == null || !current(owner) || state.value.posting) return
        // Fire-and-forget; refresh rechecks ownership and posting under the lock.
        viewModelScope.launch { refresh(owner) }
    }

    internal fun create(kind: ChatGameKind) {
        // Only from the list view and for a kind the server listed; on success post selects the
        // returned game.
        if (state.value.selected != null || !state.value.kinds.contains(kind)) return
        post { owner -> api.create(owner.chatId, buildJsonObject { put("kind", kind.wire) }, owner.epoch) }
    }

    fun action(name: String, move: JsonObject?) {
        val party = state.value.party ?: return
        val gameId = party.text("id") ?: return
        // Sends the shown party's revision, e.g. revision 7 with no move gives {"revision":7}; a
        // 409 reply triggers a refetch in post.
        val revision = party.number("revision") ?: return
        post { owner ->
            api.action(
                owner.chatId,
                gameId,
                name,
                buildJsonObject {
                    put("revision", revision)
                    if (move != null) put("move", move)
                },
                owner.epoch,
            )
        }
    }

    fun invite(kind: String) {
        val owner = room
        val ui = state.value
        // Only the host of a waiting party may invite; the text goes through the chat outbox, not
        // the games api.
        if (owner == null || !current(owner) || !ui.available || ui.posting ||
            ui.party?.text("status") != "waiting" || ui.party.text("hostUserId") != owner.userId
        ) return
        mutableState.value = ui.copy(posting = true, error = null)
        viewModelScope.launch {
            try {
                // Rechecked because the launch runs later; ownership may have changed.
                if (!current(owner)) return@launch
                outbox.enqueueText(
                    owner.chatId,
                    "Приглашаю сыграть в «$kind». Откройте кубики рядом с полем ввода и выберите нашу партию.",
                    null,
                )
                if (current(owner)) mutableState.value = state.value.copy(posting = false)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (current(owner)) {
                    mutableState.value = state.value.copy(
                        posting = false,
                        error = "Не удалось отправить приглашение",
                    )
                }
            }
        }
    }

    private fun select(value: String?) {
        // The bump discards any in-flight refresh for the previous selection before reload fetches
        // the new one.
        selectionVersion++
        mutableState.value = state.value.copy(
            selected = value,
            party = null,
            available = false,
            loading = true,
            error = null,
        )
        reload()
    }

    private suspend fun refresh(owner: Room, conflict: String? = null) {
        requests.withLock {
            // Reads are skipped while a write is pending, so they cannot overwrite the write's
            // result.
            if (!current(owner) || state.value.posting) return@withLock
            val selectedAtRequest = state.value.selected
            val version = selectionVersion
            try {
                // A null selection loads the list; otherwise the single selected game.
                val body = if (selectedAtRequest == null) {
                    api.list(owner.chatId, owner.epoch)
                } else {
                    api.get(owner.chatId, selectedAtRequest, owner.epoch)
                }
                // Drop responses that belong to an outdated selection or session
                if (!current(owner) || version != selectionVersion || state.value.posting) return@withLock
                val ui = state.value
                mutableState.value = if (selectedAtRequest == null) {
                    ui.copy(
                        kinds = (body["kinds"] as? JsonArray ?: emptyList()).mapNotNull { element ->
                            (element as? JsonPrimitive)?.content
                                ?.let { wire -> ChatGameKind.entries.firstOrNull { it.wire == wire } }
                        },
                        games = body.objects("games"),
                        available = true,
                        loading = false,
                        error = null,
                    )
                } else {
                    ui.copy(
                        party = ui.party.newest(body),
                        available = true,
                        loading = false,
                        error = conflict,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Errors from stale requests are dropped silently.
                if (!current(owner) || version != selectionVersion || state.value.posting) return@withLock
                fail(error)
            }
        }
    }

    private fun post(request: suspend (Room) -> JsonObject) {
        val owner = room ?: return
        val ui = state.value
        if (!current(owner) || ui.posting || !ui.available) return
        mutableState.value = ui.copy(posting = true, error = null)
        viewModelScope.launch {
            try {
                requests.withLock {
                    // return@launch inside withLock still unlocks, because withLock releases in a
                    // finally block.
                    if (!current(owner)) return@launch
                    val body = request(owner)
                    if (!current(owner)) return@launch
                    val id = body.text("id")
                    if (id != null) {
                        // Bumped so a refresh queued for the old selection is discarded.
                        selectionVersion++
                        mutableState.value = state.value.copy(
                            selected = id,
                            party = state.value.party.newest(body),
                            posting = false,
                        )
                    } else throw IllegalArgumentException("Required value was null.")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!current(owner)) return@launch
                // A 400 keeps the game usable; other codes disable it. For 409, fail sets
                // available false and the conflict message. refresh, outside the lock, then
                // refetches and restores available true while keeping that message.
                fail(error, disable = error.status() != 400)
                if (error.status() == 409) refresh(owner, state.value.error)
            }
        }
    }

    private fun fail(error: Exception, disable: Boolean = true) {
        val status = error.status()
        // Non-HTTP exceptions have a null status and get the generic connection message.
        val message = when (status) {
            400 -> "Этот ход недоступен"
            401, 403 -> "Доступ к партии недоступен"
            404 -> "Партия или мини-игры недоступны"
            409 -> "Партия обновилась. Проверьте текущий ход"
            429 -> "Слишком много запросов. Попробуйте чуть позже"
            else -> "Не удалось связаться с сервером"
        }
        val expired = status == 401 || status == 403
        val ui = state.value
        mutableState.value = when {
            // 401 or 403 wipes everything back to defaults, including kinds, games and selection.
            expired -> ChatGamesState(loading = false, error = message)
            // 404 drops the party but keeps the selection, so back() still returns to the list.
            status == 404 -> ui.copy(party = null, available = false, loading = false, posting = false, error = message)
            else -> ui.copy(available = ui.available && !disable, loading = false, posting = false, error = message)
        }
    }

    private fun current(owner: Room): Boolean =
        room == owner && tokens.sessionEpoch == owner.epoch.value && auth.state.value.user?.id == owner.userId

    // Null for anything but a retrofit HttpException.
    private fun Exception.status(): Int? = (this as? HttpException)?.code()

    // Keeps the known party if it has a higher revision than the response
    private fun JsonObject?.newest(response: JsonObject): JsonObject {
        // A different id takes the response. A missing revision counts as 0, and ties take the
        // response. Current rev 5 against response rev 4 keeps current.
        val current = this ?: return response
        if (current.text("id") != response.text("id")) return response
        return if ((current.number("revision") ?: 0) > (response.number("revision") ?: 0)) current else response
    }

    // Compared by value in every room == owner check.
    private data class Room(
        val chatId: String,
        val userId: String,
        val epoch: RequestSessionEpoch,
    )
}
