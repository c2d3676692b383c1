/*
 * Deletes a message row only if it is still pending and was sent by the session owner, then
 * returns that row.
 */
package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.feature.chats.data.db.MessageRow

internal suspend fun ChatOutbox.deleteOwnPendingRow(session: ChatOutbox.SendingSession, msgId: String): MessageRow? {
    guard(session)
    val row = dao.get(msgId) ?: return null
    if (!row.pending || row.senderId != session.owner) return null
    dao.delete(msgId)
    return row
}
