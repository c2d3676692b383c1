/*
 * Loads and holds the mention roster for one owner and session epoch, publishing it through state.
 * request() starts at most one load per owner and epoch, and clears the old state when either
 * changes. The load runs in scope under a 9 s limit, and its result passes through
 * Mentions.members() and the alias lookup before being published. A generation counter ties each
 * result to the request that started it, so after clear() or a newer request, late results and
 * errors are dropped.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import ru.garsario.garsario.feature.chats.data.ChatMembers

internal class MentionsSession(
    private val scope: CoroutineScope,
    private val currentOwner: () -> String?,
    private val load: suspend () -> ChatMembers,
    private val alias: (String) -> String?,
    private val currentEpoch: () -> Long = { 0 },
) {
    private val mutable = MutableStateFlow(MentionsState())
    val state: StateFlow<MentionsState> = mutable.asStateFlow()

    // Incremented by clear() and by each load start; a job compares the value it captured to learn
    // that it was superseded.
    private var generation = 0L
    private var job: Job? = null
    // Epoch of the last started load. It becomes null after clear(), which forces the next request
    // to reload.
    private var epoch: Long? = null

    // False after clear(), and whenever the owner or session epoch has moved on since the last
    // request.
    fun isCurrent(): Boolean = mutable.value.owner != null &&
        mutable.value.owner == currentOwner() &&
        epoch != null && epoch == currentEpoch()

    fun clear() {
        // Bumping the generation makes a running job discard its result even if cancellation lands
        // late.
        generation += 1
        job?.cancel()
        job = null
        mutable.value = MentionsState()
        epoch = null
    }

    // Example: after a timeout, a request with retry false returns at once and keeps the error;
    // with retry true a fresh load replaces it.
    fun request(allowed: Boolean, directPeer: String?, retry: Boolean = false) {
        val owner = currentOwner()
        if (!allowed || owner == null) {
            clear()
            return
        }
        // A different owner or session drops old members before deciding whether to load.
        if (mutable.value.owner != owner) {
            clear()
        } else if (epoch == null || epoch != currentEpoch()) {
            clear()
        }
        val current = mutable.value
        // One load per owner and epoch; an error stays until a request with retry set.
        if (current.loading || current.loaded || (current.error && !retry)) return

        generation += 1
        val requestGeneration = generation
        val requestEpoch = currentEpoch()
        epoch = requestEpoch
        // Published before launch, so a second request during this load stops at the loading
        // check.
        mutable.value = MentionsState(owner = owner, loading = true)
        job = scope.launch {
            try {
                // A hung load ends as an error state instead of loading forever.
                withTimeout(9_000) {
                    load()
                }.also {
                    // Drop results of a superseded request or of a changed owner or session.
                    if (requestGeneration != generation ||
                        currentOwner() != owner ||
                        currentEpoch() != requestEpoch
                    ) {
                        return@launch
                    }
                    // A non-blank alias for the member's id replaces the display name; a null or
                    // blank alias keeps the server name.
                    val members = Mentions.members(
                        it,
                        owner,
                        directPeer,
                    ).map { member ->
                        member.copy(
                            name = alias(member.id)?.takeUnless(String::isBlank)
                                ?: member.name,
                        )
                    }
                    mutable.value = MentionsState(
                        owner = owner,
                        members = members,
                        loaded = true,
                    )
                }
            } catch (cause: CancellationException) {
                // Only a timeout of the live request becomes an error; other cancellation, such as
                // from clear(), is rethrown.
                if (cause is TimeoutCancellationException &&
                    requestGeneration == generation &&
                    isCurrent()
                ) {
                    mutable.value = MentionsState(owner = owner, error = true)
                } else {
                    throw cause
                }
            } catch (_: Exception) {
                // Failures of superseded requests leave the state untouched.
                if (requestGeneration == generation && isCurrent()) {
                    mutable.value = MentionsState(owner = owner, error = true)
                }
            }
        }
    }
}
