/*
 * Takes a still image during an active call and either copies it into a HEON folder under the
 * user's Pictures folder or queues it as an image attachment to chats. Each operation is tied to a
 * capture context built from the signed-in user id and the call state. request() takes the
 * snapshot and either saves it, queues it to the chat chosen by confirmedCaptureChat, or keeps it
 * as a draft for pickMany(). Every step rechecks that current() still equals the starting context,
 * and the init collector cancels the running job and drops the draft when the context changes.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatOutbox
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.db.ChatsDao

class CallCaptureViewModel @Inject constructor(
    private val auth: AuthRepository,
    private val calls: CallEngine,
    private val dao: ChatsDao,
    chats: ChatListRepository,
    private val outbox: ChatOutbox
) : ViewModel() {

    val targets: StateFlow<List<ChatSummary>> = chats.current

    /**
     * True while a capture or enqueue job runs; request and pickMany refuse to start while set,
     * and cancelDraft does nothing.
     */
    var busy by mutableStateOf(false)
        private set

    var notice by mutableStateOf<String?>(null)
        private set

    var draft by mutableStateOf<File?>(null)
        private set

    /**
     * Chat ids already queued for the current draft, so a retry after a partial failure skips
     * them; reset whenever the draft is cleared.
     */
    var completedRecipients by mutableStateOf<Set<String>>(emptySet())
        private set

    /**
     * Context the draft was captured under; pickMany refuses to send once it no longer matches.
     */
    private var draftContext: CallCaptureContext? = null
    /**
     * Context of the running job, null when idle, so the collector only cancels a job that
     * actually exists.
     */
    private var operationContext: CallCaptureContext? = null
    private var job: Job? = null

    init {
        viewModelScope.launch {
            // distinctUntilChanged stops equal contexts from re-triggering, so only a real change
            // of user or call state cancels work or drops a draft.
            combine(
                auth.state.map { it.user?.id },
                calls.state
            ) { userId, call -> captureContext(userId, call) }
                .distinctUntilChanged()
                .collect { context ->
                    if (operationContext != null && context != operationContext) job?.cancel()
                    // A draft captured under another user or call is deleted instead of being kept
                    // for sending.
                    if (draftContext != null && context != draftContext) clearDraft()
                }
        }
    }

    /**
     * Reads current state values rather than the flows, so any step can recheck synchronously.
     */
    internal fun current(): CallCaptureContext? {
        val userId = auth.state.value.user?.id
        val call = calls.state.value
        return captureContext(userId, call)
    }

    private fun matches(context: CallCaptureContext): Boolean = current() == context

    internal fun request(action: CallCaptureAction, capture: suspend () -> File?) {
        // Only one operation at a time, and a pending draft must be sent or cancelled before a new
        // capture.
        if (busy || draft != null) return
        val context = current()
        if (context == null) {
            notice = "Снимок доступен после подключения звонка"
            return
        }
        busy = true
        notice = null
        // Set before launching so the init collector can cancel this job if the context shifts
        // mid-capture.
        operationContext = context
        job = viewModelScope.launch {
            var file: File? = null
            var saved: File? = null
            // Once set, the saved copy is kept instead of being cleaned up.
            var published = false
            try {
                file = capture()
                // capture() suspends, so the context may have changed meanwhile; the
                // IllegalStateException from check is caught below as a failure notice and the
                // file is deleted.
                check(matches(context)) { "Capture context changed" }
                if (action == CallCaptureAction.Save) {
                    withContext(Dispatchers.IO) {
                        check(matches(context))
                        val directory = File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_Pictures), "HEON").apply {
                            if (!isDirectory && !mkdirs()) error("Pictures folder unavailable")
                        }
                        val output = File(directory, "HEON_${UUID.randomUUID()}.png")
                        // Recorded before copying so finally removes the copy unless it was
                        // published.
                        saved = output
                        try {
                            requireNotNull(file).copyTo(output)
                            check(matches(context)) { "Capture context changed" }
                        } catch (cause: Throwable) {
                            // Removes a partial or stale copy before rethrowing.
                            output.delete()
                            throw cause
                        }
                    }
                    // Throws if the job was cancelled during the IO step, leaving published false
                    // so the copy is deleted.
                    ensureActive()
                    check(matches(context))
                    published = true
                    notice = "Снимок сохранён в Изображения → HEON"
                } else {
                    val room = dao.get(context.roomId)?.toModel()
                    check(matches(context))
                    val destination = confirmedCaptureChat(context, room)
                    if (destination == null) {
                        draftContext = context
                        draft = file
                        // Nulled so finally does not delete the file now owned by draft.
                        file = null
                        notice = null
                    } else {
                        enqueue(requireNotNull(file), destination, context)
                        notice = "Снимок добавлен в очередь текущего чата"
                    }
                }
            } catch (cause: CancellationException) {
                // Rethrown so cancellation is not reported as a save or send failure.
                throw cause
            } catch (_: Exception) {
                notice = "Не удалось сохранить или отправить снимок. Повторите действие."
            } finally {
                if (!published) saved?.delete()
                file?.delete()
                busy = false
                operationContext = null
            }
        }
    }

    /**
     * The canEnqueue callback lets the outbox recheck the context at the moment of queueing.
     */
    private suspend fun enqueue(file: File, chatId: String, context: CallCaptureContext) {
        check(matches(context))
        outbox.enqueueAttachments(
            chatId = chatId,
            attachments = listOf(
                Attachment(
                    kind = "image",
                    url = "file://${file.path}",
                    name = "HEON.png",
                    mime = "image/png"
                )
            ),
            expectedSenderId = context.userId,
            canEnqueue = { matches(context) }
        )
    }

    fun pick(chat: ChatSummary) = pickMany(listOf(chat))

    fun pickMany(chats: List<ChatSummary>) {
        if (busy) return
        val context = draftContext ?: return
        val file = draft ?: return
        if (!matches(context)) {
            clearDraft()
            return
        }
        // Skips chats already queued, keeps only non-system chats present in targets, and drops
        // duplicate ids; for example, picking A, A and B after A succeeded leaves only B.
        val destinations = chats
            .filter { it.id !in completedRecipients }
            .filter { requested -> targets.value.any { loaded -> loaded.id == requested.id && !loaded.isSystem } }
            .distinctBy { it.id }
        if (destinations.isEmpty()) return
        busy = true
        operationContext = context
        job = viewModelScope.launch {
            try {
                for (chat in destinations) {
                    enqueue(file, chat.id, context)
                    // Recorded after each successful enqueue so a later failure still knows which
                    // chats were done.
                    completedRecipients = completedRecipients + chat.id
                }
                clearDraft()
                notice = "Снимок добавлен в очередь выбранных чатов"
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // The draft is kept, so picking again only sends to the remaining chats.
                notice = "В очереди: ${completedRecipients.size}. Остальным можно повторить, без дублей."
            } finally {
                busy = false
                operationContext = null
            }
        }
    }

    fun dismissNotice() { notice = null }

    fun cancelDraft() {
        // While a job runs the draft file may still be in use by enqueue.
        if (!busy) clearDraft()
    }

    private fun clearDraft() {
        draft?.delete()
        draft = null
        draftContext = null
        completedRecipients = emptySet()
    }

    override fun onCleared() {
        // Cancelling first stops any job before clearDraft deletes the draft file.
        job?.cancel()
        clearDraft()
        super.onCleared()
    }
}
