/*
 * Builds the screen state for a family's subgroup list and creates new subgroups. The state merges
 * the chat list, the search query, the user's memberships, an admin flag and a busy flag into one
 * value. Creating a subgroup trims the title, calls the repository, reads the returned id, reloads
 * the chat list and then sends an Open event; any failure becomes a Message event instead. Events
 * go through a buffered channel that a single collector reads. The combined state is only computed
 * while the screen collects it, and it stays active for five seconds after the last collector
 * leaves.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.ui.list.familySubgroups
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.Membership

/**
 * ViewModel списка подгрупп семьи: поиск по подгруппам и создание
 * новой подгруппы с переходом в её чат.
 */
class SubgroupsViewModel @Inject constructor(
    private val chats: ChatListRepository,
    private val families: FamiliesRepository,
    auth: AuthRepository,
    savedState: SavedStateHandle,
) : ViewModel() {
    /**
     * A missing argument falls back to an empty string, so subgroup filtering and the permission
     * check then run against an empty id.
     */
    val familyId: String = savedState["familyId"] ?: ""
    val familyName: String = savedState["familyName"] ?: ""
    private val query = MutableStateFlow("")
    /**
     * Blocks double submission: create() returns early while this is true, and the UI receives it
     * as the creating flag.
     */
    private val creating = MutableStateFlow(false)

    /**
     * The initial value reads the chat list's current value directly, so subgroups appear before
     * combine emits its first result.
     */
    val state: StateFlow<SubgroupsUiState> = combine(
        chats.current, query, families.mine, auth.state.map { it.user?.isAdmin ?: false }, creating,
    ) { list, q, mine, isAdmin, busy ->
        SubgroupsUiState(
            query = q,
            subgroups = familySubgroups(list, familyId, query = q),
            canCreate = canCreateSubgroup(isAdmin, mine, familyId),
            creating = busy,
        )
    }.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000),
        SubgroupsUiState(
            // Мгновенный начальный снимок из текущего списка чатов.
            subgroups = familySubgroups(chats.current.value, familyId),
        ),
    )

    /**
     * The channel is buffered so that trySend in create() does not suspend, and each event goes to
     * one receiver rather than being replayed.
     */
    private val _events = Channel<SubgroupsEvent>(Channel.BUFFERED)
    val events: Flow<SubgroupsEvent> = _events.receiveAsFlow()

    init {
        // Загрузить членства, от которых зависит canCreate.
        viewModelScope.launch { families.refreshMine() }
    }

    fun onQuery(value: String) { query.value = value }

    fun create(title: String) {
        val trimmed = title.trim()
        if (trimmed.isEmpty() || creating.value) return
        creating.value = true
        viewModelScope.launch {
            try {
                val created = chats.createSubgroup(familyId, trimmed)
                // A missing or non-primitive id throws here, so the catch branch reports it as a
                // Message event.
                val subgroupId = (created["id"] as? JsonPrimitive)?.content
                    ?: error("сервер не вернул id подгруппы")
                // Перезагрузить список чатов перед открытием новой подгруппы.
                chats.refresh()
                _events.trySend(SubgroupsEvent.Open(
                    ChatRoute(chatId = subgroupId, title = trimmed, type = "group", familyId = familyId)))
            } catch (e: Exception) {
                // Cancellation is rethrown, so a cleared ViewModel stops the coroutine instead of
                // showing an error.
                if (e is CancellationException) throw e
                _events.trySend(SubgroupsEvent.Message(ApiErrors.message(e)))
            } finally {
                // This runs in finally, so the busy flag clears after success, failure and
                // cancellation alike.
                creating.value = false
            }
        }
    }
}

/** RU: лимит длины названия подчата. */
const val SUBGROUP_TITLE_MAX = 60

/**
 * RU: право создавать подчат: админ или одобренный модератор родительской
 *  «семьи». Пока список членств не загружен (null), не блокируем.
 */
fun canCreateSubgroup(
    isAdmin: Boolean,
    mine: List<Membership>?,
    familyId: String,
): Boolean =
    isAdmin ||
        mine?.any { it.family.id == familyId && it.isModerator && it.isApproved } != false
