package ru.garsario.garsario.feature.families.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.FamilyDetail

/**
 * Family detail: loads the family ([load]), looks up the matching family chat
 * from the chat list, sends a join request ([join]) and uploads a new crest
 * ([uploadCrest]). Errors are reported as human-readable text via [messages].
 */
class FamilyDetailViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val repo: FamiliesRepository,
    private val chats: ChatListRepository,
    auth: AuthRepository,
    private val crest: CrestImagePreparer,
) : ViewModel() {

    val familyId: String = savedState["familyId"] ?: ""

    private val local = MutableStateFlow(Local())
    /**
     * The buffer holds messages sent while nothing collects; each message is delivered to only one
     * collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * The family-type chat tied to this family, looked up in the shared chat
     * list ([ChatListRepository.chats]) by [familyId]; null when there is none.
     */
    private val familyChat = chats.chats.map { list -> list.firstOrNull { it.familyId == familyId && it.type == "family" } }

    /**
     * Eagerly starts collecting at construction; until all three sources have emitted, the default
     * UiState is exposed.
     */
    val state: StateFlow<UiState> = combine(local, familyChat, auth.state) { l, chat, a ->
        val user = a.user
        UiState(
            detail = l.detail,
            isAdmin = user?.isAdmin ?: false,
            familyChat = chat,
            uploadingCrest = l.uploadingCrest,
            joinSending = l.joinSending,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, UiState())

    data class UiState(
        val detail: LoadState<FamilyDetail> = LoadState.Loading,
        val isAdmin: Boolean = false,
        /** The family chat entry (`type=family` whose familyId == this id), or null. */
        val familyChat: ChatSummary? = null,
        val uploadingCrest: Boolean = false,
        val joinSending: Boolean = false,
    )

    /** Screen-local state that is combined into [UiState]. */
    private data class Local(
        val detail: LoadState<FamilyDetail> = LoadState.Loading,
        val uploadingCrest: Boolean = false,
        val joinSending: Boolean = false,
    )

    private var loadJob: Job? = null

    init {
        load()
        // The detail looks the family chat up in the shared chat list — kick one
        // refresh so the entry is fresh on first open.
        chats.requestRefresh()
        // Re-load the detail quietly on a change that concerns this family
        // (or that names no family at all).
        viewModelScope.launch {
            repo.changes.collect { event ->
                val id = ((event.data as? JsonObject)?.get("familyId") as? JsonPrimitive)?.content
                // Events whose data is not an object or carries no familyId also trigger a reload,
                // since they cannot be ruled out as concerning this family.
                if (id == null || id == familyId) load(quiet = true)
            }
        }
    }

    /**
     * Fetches the family + members. While no detail is shown, the locally saved
     * snapshot from [FamiliesRepository.savedDetail] is painted first, then the
     * network detail replaces it. A new call cancels any load still in flight,
     * so a stale response cannot overwrite a fresher one. A failed fetch only
     * shows an error when no detail is visible.
     *
     * @param quiet never flashes a spinner.
     */
    fun load(quiet: Boolean = false) {
        // Each call replaces the previous job, so at most one load writes into local at a time.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Local snapshot first — never clobber a fresher in-memory detail.
            if (local.value.detail !is LoadState.Ready) {
                // A failing or absent snapshot is skipped, leaving the current state until the
                // network result arrives.
                runCatching { repo.savedDetail(familyId) }.getOrNull()?.let { saved ->
                    local.update { it.copy(detail = LoadState.Ready(saved)) }
                }
            }
            // A quiet refresh must not flash a spinner; a loud load shows one only
            // when nothing is shown yet.
            val hasDetail = local.value.detail is LoadState.Ready
            if (!quiet && !hasDetail) local.update { it.copy(detail = LoadState.Loading) }
            val result = try {
                Result.success(repo.getDetail(familyId))
            } catch (e: CancellationException) {
                // Cancellation must propagate rather than become a failure; otherwise a load
                // cancelled by a newer call would go on to write a Failed state.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { d -> local.update { it.copy(detail = LoadState.Ready(d)) } }
                // Only surface an error when there is nothing visible to keep.
                .onFailure { e -> if (local.value.detail !is LoadState.Ready) local.update { it.copy(detail = LoadState.Failed(e.humanError())) } }
        }
    }

    /**
     * Prepares and uploads a crest image, then quietly reloads the family and
     * refreshes the user's families. The prepared file is deleted afterwards.
     */
    fun uploadCrest(uri: File) {
        // A second call while an upload is flagged is ignored; the flag is cleared only at the end
        // of the coroutine.
        if (local.value.uploadingCrest) return
        viewModelScope.launch {
            local.update { it.copy(uploadingCrest = true) }
            var tempFile: File? = null
            val result = try {
                val prepared = crest.prepare(uri)
                // Kept before the upload so the prepared file is still deleted when uploadAvatar
                // throws; it stays null when prepare itself fails.
                tempFile = prepared
                repo.uploadAvatar(familyId, prepared)
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { _messages.trySend("Герб семьи обновлён"); load(quiet = true); repo.refreshMine() }
                .onFailure { e -> _messages.trySend(e.humanError()) }
            // Runs after both the success and failure branches, so the prepared file is removed
            // whatever the upload outcome.
            tempFile?.delete()
            local.update { it.copy(uploadingCrest = false) }
        }
    }

    /** Sends a join request. On success the detail is quietly reloaded and the
     *  user's families refreshed; [onDone] is called in either case. */
    fun join(message: String?, onDone: () -> Unit) {
        // A second request while one is in flight is ignored.
        if (local.value.joinSending) return
        viewModelScope.launch {
            local.update { it.copy(joinSending = true) }
            val result = try {
                repo.join(familyId, message)
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { _messages.trySend("Заявка отправлена, ожидайте подтверждения модератора"); load(quiet = true); repo.refreshMine() }
                .onFailure { e -> _messages.trySend(e.humanError()) }
            local.update { it.copy(joinSending = false) }
            // Called after joinSending is cleared, on success and on failure alike.
            onDone()
        }
    }
}
