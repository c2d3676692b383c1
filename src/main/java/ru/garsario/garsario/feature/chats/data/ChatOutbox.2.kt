package ru.garsario.garsario.feature.chats.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Singleton
class ChatOutbox @Inject constructor(
    private val files: OutboxFiles,
) : SessionHooks {

    /**
     * Copies the attachments into the outbox and queues them as one message
     * for the current sending session, returning the queued message id.
     * On failure the copies are cleaned up before the error is rethrown.
     */
    suspend fun enqueueAttachments(
        chatId: String,
        attachments: List<Attachment>,
        text: String? = null,
        replyTo: ChatMessage? = null,
        expectedSenderId: String? = null,
        canEnqueue: () -> Boolean = { true },
    ): String {
        val session = sendingSession()
        requireWritable(chatId)
        guard(session)
        val owner = session.owner
        // Refuse to send when the session's account is not the expected sender.
        if (expectedSenderId != null && owner != expectedSenderId) {
            throw IllegalStateException("Sending account changed")
        }
        val copies = mutableListOf<String>()
        val localId = newLocalId()
        var publicationAttempted = false

        try {
            val stashed = withContext(Dispatchers.IO) {
                stashAttachments(attachments, copies)
            }
            // Each IO step suspends, so the session is guarded again after it returns.
            guard(session)

            withContext(Dispatchers.IO) {
                commitStashed(stashed, session)
            }
            guard(session)
            val queued = enqueue(
                chatId, text, stashed, replyTo, owner, {
                    // The session is rechecked right before the message is queued, because it may
                    // have changed since the earlier checks.
                    guard(session)
                    canEnqueue()
                }, localId, session,
                { publicationAttempted = true },
            )
            // Prepared source files are dropped only once queuing has succeeded.
            mutateSession(session) {
                attachments.mapNotNull(Attachment::localPath).forEach(files::dropPrepared)
            }
            return queued
        } catch (error: Throwable) {
            // NonCancellable lets the cleanup finish even when the failure is a cancellation,
            // since a cancelled context would abort its suspending IO work.
            withContext(NonCancellable + Dispatchers.IO) {
                cleanUp(publicationAttempted, copies)
            }
            throw error
        }
    }

}
