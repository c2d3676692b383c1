/*
 * Sends the listened mark with the caller's session epoch, checks the captured session before and
 * after the local write, then returns isCurrentAccount().
 */
package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.storage.db.checkCapturedSession
import ru.garsario.garsario.core.storage.db.withTransaction
import ru.garsario.garsario.feature.chats.data.db.MessageRow

// Отметить аудио прослушанным: сначала сообщаем серверу, затем помечаем
// вложения локально в транзакции.
internal suspend fun MessagesRepository.markListenedSuspend(chatId: String, messageId: String, session: RequestSessionEpoch, userId: String, isCurrentAccount: () -> Boolean): Boolean {
        api.listened(chatId, messageId, session)
        db.checkCapturedSession()
        db.withTransaction {
            // A missing row, or one from another chat, is left unchanged even though the server
            // call already succeeded.
            val row = dao.get(messageId) ?: return@withTransaction
            val message = row.toModel()
            if (message.chatId != chatId) return@withTransaction
            val marked = message.attachments.map { att ->
                if (att.kind != "audio" || userId in att.listenedBy) {
                    att
                } else {
                    att.copy(listenedBy = att.listenedBy + userId)
                }
            }
            val updated = message.copy(attachments = marked)
            // The row's existing uploaded state is carried into the rewritten row.
            dao.upsert(MessageRow.from(updated, uploaded = row.uploaded()))
        }
        db.checkCapturedSession()
        return isCurrentAccount()
    }
