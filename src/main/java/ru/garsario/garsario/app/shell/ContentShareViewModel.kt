/*
 * Sends a pending share (text, forwarded messages and files) to the chosen chats through the
 * outbox, and keeps quote previews of the shared messages. Previews reload on each change of the
 * request, auth state, foreground flag or quote invalidations. Each loaded list is tagged with a
 * snapshot from stamp() and is returned only while that snapshot still matches. Sending walks the
 * chats that are not yet completed and records each forwarded message or file per chat, so a retry
 * skips what was already enqueued. A change of signed-in user cancels sending and clears the
 * request and all progress.
 */
package ru.garsario.garsario.app.shell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.core.push.TargetVisibility
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatOutbox
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.MessagesRepository
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.contacts.data.ContactNames

internal class ContentShareViewModel @Inject constructor(
    chats: ChatListRepository,
    val names: ContactNames,
    private val outbox: ChatOutbox,
    private val auth: AuthRepository,
    private val messages: MessagesRepository,
    private val tokens: TokenStorage,
    private val visibility: AppVisibility,
    private val projection: TargetVisibility,
) : ViewModel() {
    val chats: StateFlow<List<ChatSummary>> = chats.current
    /**
     * Ids of chats whose whole share was enqueued; send subtracts this set, so a retry only visits
     * the rest.
     */
    val completed = MutableStateFlow(setOf<String>())
    val busy = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    /**
     * Pairs of chat id and either a message id or "file:<index>" that were already enqueued, so a
     * chat that failed partway retries only its remaining items.
     */
    private val sentMessages = mutableSetOf<Pair<String, String>>()
    /**
     * The running send job, cancelled by reset and by an account change.
     */
    private var sending: Job? = null

    internal val previews = MutableStateFlow<List<ChatMessage>>(emptyList())

    // State snapshot the current previews were loaded for.
    private var previewStamp = emptyList<Any?>()

    init {
        viewModelScope.launch {
            combine(
                ContentShareRequests.request,
                auth.state,
                visibility.foreground,
                messages.quoteInvalidations(),
            ) { request, _, _, _ -> request }.collectLatest { request ->
                previews.value = emptyList()
                // If the profile session cannot be captured, previews stay empty; the capture is
                // checked again after loading to reject results from another session.
                val captured = runCatching { auth.captureProfileSession() }.getOrNull() ?: return@collectLatest
                val stamp = stamp()
                if (!visibility.isForeground() || request == null) return@collectLatest
                // Only the first three shared messages are previewed, and any whose quote source
                // is null is dropped.
                val fresh = request.messages.take(3).mapNotNull { messages.quoteSource(it.chatId, it.id) }
                // If the user, session epoch, projection, request id or foreground flag changed
                // while loading, the result is discarded.
                if (stamp != stamp()) return@collectLatest
                if (runCatching { auth.checkProfileSession(captured) }.isFailure) return@collectLatest
                // Kept so that currentPreviews can reject this list once the state moves on.
                previewStamp = stamp
                previews.value = fresh
            }
        }
        // A different signed-in account drops the pending share and its progress.
        viewModelScope.launch {
            // drop(1) skips the user id present at start, so only a later switch of account clears
            // the share.
            auth.state
                .map { it.user?.id }
                .distinctUntilChanged()
                .drop(1)
                .collect {
                    sending?.cancel()
                    ContentShareRequests.request.value = null
                    completed.value = emptySet()
                    sentMessages.clear()
                }
        }
    }

    /**
     * Compared by list equality, element by element, against previewStamp.
     */
    private fun stamp() = listOf(
        auth.state.value.user?.id,
        tokens.sessionEpoch,
        projection.stamp(),
        ContentShareRequests.request.value?.id,
        visibility.isForeground(),
    )

    /**
     * Returns an empty list when the stamp no longer matches, even if previews still holds old
     * items.
     */
    internal fun currentPreviews(): List<ChatMessage> =
        if (previewStamp == stamp() && visibility.isForeground()) previews.value else emptyList()

    fun reset() {
        sending?.cancel()
        completed.value = emptySet()
        error.value = null
        sentMessages.clear()
    }

    fun send(ids: Set<String>, content: ShareContent, done: () -> Unit) {
        // busy blocks a second concurrent send; it is cleared in the finally block or on the early
        // return when nobody is signed in.
        if (busy.value) return
        busy.value = true
        val account = auth.state.value.user?.id ?: run {
            busy.value = false
            return
        }
        sending = viewModelScope.launch {
            var failed = 0
            try {
                // For example, ids {a, b, c} with completed {a} visits only b and c.
                for (id in ids - completed.value) {
                    // Stops quietly when the account or the request has changed; done is not
                    // called.
                    if (account != auth.state.value.user?.id || ContentShareRequests.request.value?.id != content.id) return@launch
                    try {
                        // The target must still be in the chat list and be neither a system nor a
                        // read-only chat, otherwise it counts as a failure.
                        if (chats.value.none { it.id == id && !it.isSystem && !it.readOnly }) error("Чат больше недоступен")
                        content.text?.let { outbox.enqueueText(id, it, null) }
                        content.messages.forEach {
                            if (account != auth.state.value.user?.id) return@launch
                            val key = id to it.id
                            if (key in sentMessages) return@forEach
                            // The message is reloaded from its source rather than forwarding the
                            // copy held in the share.
                            val fresh = messages.quoteSource(it.chatId, it.id) ?: error("Исходное сообщение больше недоступно")
                            if (account != auth.state.value.user?.id) error("Учётная запись изменилась")
                            outbox.forward(id, fresh)
                            if (account != auth.state.value.user?.id) return@launch
                            sentMessages.add(key)
                        }
                        content.files.forEachIndexed { index, source ->
                            val key = id to "file:$index"
                            if (key in sentMessages) return@forEachIndexed
                            // Accepts regular files of 1 to 24_117_248 bytes (23 × 1024 × 1024),
                            // so empty files are rejected too.
                            if (!source.isFile || source.length() !in 1L..24_117_248L) {
                                error("Файл недоступен или больше 23 МБ: ${source.name}")
                            }
                            val attachment = Attachment("file", "file://${source.path}", source.name, source.length(), MediaRules.mimeFromName(source.name))
                            // The lambda passed to the outbox checks that the request and the
                            // account are still the ones this send started with.
                            outbox.enqueueAttachments(id, listOf(attachment), expectedSenderId = account) { ContentShareRequests.request.value?.id == content.id && auth.state.value.user?.id == account }
                            if (account != auth.state.value.user?.id) return@launch
                            sentMessages.add(key)
                        }
                        if (account != auth.state.value.user?.id) return@launch
                        completed.value = completed.value + id
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                        failed++
                        error.value = ApiErrors.message(e)
                    }
                }
                // done runs only if every chat succeeded and the request is still current;
                // otherwise the message reports the counts, for example 2 queued and 1 failed.
                if (account == auth.state.value.user?.id && ContentShareRequests.request.value?.id == content.id) {
                    if (failed == 0) done()
                    else error.value = "Добавлено в очередь: ${completed.value.size}. Не удалось: $failed. Успешное повторно не отправится. ${error.value.orEmpty()}"
                }
            } finally {
                busy.value = false
            }
        }
    }
}
