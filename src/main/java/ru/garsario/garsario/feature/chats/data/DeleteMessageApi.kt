package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.storage.db.CapturedCommit
import ru.garsario.garsario.core.storage.db.checkCapturedSession
import ru.garsario.garsario.core.storage.db.publishCapturedSession
import ru.garsario.garsario.core.storage.db.withTransaction

// Deletes the message on the server, then removes the local row if it still belongs to the chat.
internal suspend fun MessagesRepository.deleteMessageApi(chatId: String, messageId: String, ownVisibility: Ref.LongRef) {
    // The request carries the epoch of the currently captured commit, if any.
    try {
        val epoch = CapturedCommit.current.get()?.let { RequestSessionEpoch(it.epoch) }
        api.delete(chatId, messageId, epoch)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        db.checkCapturedSession()
        throw e
    }
    // Reached only after the server call succeeds; any failure above rethrows and leaves the local
    // row untouched.
    db.withTransaction {
        // Reveal the conversation and remember the visibility stamp of this change.
        db.publishCapturedSession {
            targetVisibility.invalidate()
            // Read after invalidate, so the stamp reflects this change.
            ownVisibility.element = targetVisibility.stamp()
        }
        // The chat check keeps a message of another chat from being removed; a missing row deletes
        // nothing.
        if (dao.get(messageId)?.chatId == chatId) dao.delete(messageId)
    }
}
