package ru.garsario.garsario.feature.announcements.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.feature.announcements.data.Announcement
import ru.garsario.garsario.feature.announcements.data.AnnouncementsRepository
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.Membership
import ru.garsario.garsario.feature.reads.data.ReadsRepository

/**
 * Announcements feed of the active family:
 *  - shows the cached list first, then the fresh one from [AnnouncementsRepository.list];
 *  - publishes new posts on the author's behalf; a post that isn't approved right away goes to moderation;
 *  - opening the screen marks the section seen.
 */
class AnnouncementsViewModel @Inject constructor(
    private val repo: AnnouncementsRepository,
    private val reads: ReadsRepository,
    private val activeFamily: ActiveFamily,
    auth: AuthRepository, // platform admin ⇒ posts are published directly.
    private val families: FamiliesRepository, // the author's memberships, used for the moderator check.
    private val chats: ChatListRepository, // "Предложить объявление" routes to the announcements system chat.
) : ViewModel() {

    private data class Data(
        val items: List<Announcement>? = null,
        val error: Throwable? = null,
        val refreshing: Boolean = false,
        val publishing: Boolean = false,
    )

    /**
     * [publishesDirectly] tells whether the current user's posts land without moderation
     * (see [Companion.publishesDirectly]).
     */
    data class UiState(
        val items: List<Announcement>? = null,
        val error: Throwable? = null,
        val refreshing: Boolean = false,
        val publishing: Boolean = false,
        val publishesDirectly: Boolean = false,
    )

    private val data = MutableStateFlow(Data())

    /**
     * Until all four flows have emitted, the state stays the default UiState with
     * publishesDirectly false. WhileSubscribed keeps the upstream alive for 5 s after the last
     * collector leaves.
     */
    val state: StateFlow<UiState> =
        combine(data, auth.state.map { it.user?.isAdmin == true }.distinctUntilChanged(), families.mine, activeFamily.id) { d, isAdmin, mine, familyId ->
            UiState(
                items = d.items,
                error = d.error,
                refreshing = d.refreshing,
                publishing = d.publishing,
                publishesDirectly = publishesDirectly(isAdmin, familyId, mine),
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UiState())

    /** One-off messages for the screen. */
    private val _messages = Channel<String>(Channel.BUFFERED)
    /**
     * Each message goes to a single collector. Messages sent with no collector wait in the buffer.
     */
    val messages: Flow<String> = _messages.receiveAsFlow()

    /** Navigation events for the screen, e.g. a [ChatRoute] to the proposals chat. */
    private val _routes = Channel<Any>(Channel.BUFFERED)
    val routes: Flow<Any> = _routes.receiveAsFlow()

    private var loadJob: Job? = null

    init {
        // Opening the feed marks the section seen.
        viewModelScope.launch { reads.markSeen(SECTION_KEY) }
        viewModelScope.launch { families.ensureMine() }
        load()
        // A family switch reloads the feed for the new family.
        // `drop(1)` skips the current value a StateFlow replays to a new collector, so entering the
        // screen triggers only the `load()` above.
        viewModelScope.launch {
            activeFamily.id.drop(1).distinctUntilChanged().collect {
                // Clear the previous family's list and error before loading the new one.
                data.update { it.copy(items = null, error = null) }
                load()
            }
        }
    }

    fun load(pull: Boolean = false) {
        // Cancelling the previous load keeps a slower request for an earlier family from
        // overwriting the newer result; only the latest load writes its outcome.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The family is read once, so a switch during the request is handled by the reload the
            // switch triggers.
            val fid = activeFamily.id.value
            if (data.value.items == null) {
                // The cached list is shown only while nothing is on screen, and a failure reading
                // it is ignored so the network fetch still runs.
                runCatching { repo.saved(fid) }.getOrNull()?.let { saved ->
                    data.update {
                        //чтобы при быстрой смене семьи захваченное значение больше не перезаписывало данные
                        if (it.items == null) it.copy(items = saved) else it
                    }
                }
            }
            try {
                val items = repo.list(fid)
                data.update { it.copy(items = items, error = null, refreshing = false) }
            } catch (e: CancellationException) {
                // Rethrown so that a load cancelled by a newer one is not stored as an error;
                // catching Exception alone would catch it.
                throw e
            } catch (e: Exception) {
                // The list on screen is kept on failure; only the error is set and the refresh
                // spinner cleared.
                data.update { it.copy(error = e, refreshing = false) }
                // A message is sent only for a pull refresh over a visible list; otherwise the
                // failure is only in the state's error.
                if(pull && data.value.items != null) _messages.send(announcementsErrorText(e))
            }
        }
    }

    fun refresh() {
        data.update { it.copy(refreshing = true) }
        load(pull = true)
    }

    /** Publish a new post on the author's behalf. Blank text or an in-flight publish is ignored. */
    fun publish(text: String) {
        val trimmed = text.trim()
        if (trimmed.isEmpty() || data.value.publishing) return
        data.update { it.copy(publishing = true) }
        viewModelScope.launch {
            try {
                val created = repo.create(trimmed, activeFamily.id.value)
                if (!created.approved) _messages.send(PENDING_TEXT) // the post went to moderation
                // Not a pull load, so a failed reload after publishing sends no message. It only
                // launches a job, so the finally below clears publishing without waiting for it.
                load() // re-fetch from the backend
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _messages.send(announcementsErrorText(e))
            } finally {
                // Runs on success, failure and cancellation, so the publishing guard is always
                // released.
                data.update { it.copy(publishing = false) }
            }
        }
    }

    /**
     * Opens the announcements system chat to propose an announcement. If the chat isn't in the list yet,
     * the list is refreshed once before giving up with a message.
     */
    fun openProposals() {
        viewModelScope.launch {
            // The chat list is refreshed at most once per tap before giving up.
            val id = findProposalsChat() ?: run {
                chats.refresh()
                findProposalsChat()
            }
            if (id == null) {
                _messages.send("Не удалось открыть предложения. Проверьте интернет и попробуйте ещё раз")
            } else {
                _routes.send(ChatRoute(id, "Предложить объявление", systemKey = "announcements"))
            }
        }
    }

    /** Id of the chat whose system key is "announcements", or null if it isn't loaded. */
    private suspend fun findProposalsChat(): String? =
        chats.chats.first().firstOrNull { it.systemKey == "announcements" }?.id

    /**
     * For example, a non-admin in family "f1" whose membership there is moderator but not approved
     * does not publish directly.
     */
    companion object {
        /** Section key marked seen when the feed opens. */
        const val SECTION_KEY = "announcements"

        /** Message for a post that went to moderation. */
        const val PENDING_TEXT = "Объявление отправлено модератору — его увидят все, когда он одобрит"

        /**
         * Whether posts are published without moderation: `true` for an admin, when no family is active,
         * or for an approved moderator of the active family.
         */
        fun publishesDirectly(isAdmin: Boolean, familyId: String?, mine: List<Membership>?): Boolean =
            isAdmin ||
                familyId == null ||
                mine.orEmpty().any { it.family.id == familyId && it.isModerator && it.isApproved }
    }
}

/**
 * A null throwable yields the network-error text; messages already starting with "Ошибка" are not
 * prefixed again.
 */
fun announcementsErrorText(t: Throwable?): String {
    val message = if (t != null) ApiErrors.message(t) else "Ошибка сети. Проверьте подключение."
    return if (message.startsWith("Ошибка")) message else "Ошибка: $message"
}
