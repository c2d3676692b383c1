/*
 * Upserts an edited message, first reading the stored row so retainImmediateMedia can merge it
 * with the new version.
 */
package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.storage.db.checkCapturedSession
import ru.garsario.garsario.feature.chats.data.db.MessageRow

internal suspend fun MessagesRepository.upsertEdited(updated: ChatMessage) {
    db.checkCapturedSession()
    val previous = dao.get(updated.id)?.toModel()
    dao.upsert(MessageRow.from(retainImmediateMedia(updated, previous)))
}
