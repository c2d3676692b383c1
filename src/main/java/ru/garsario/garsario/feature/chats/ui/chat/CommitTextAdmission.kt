/*
 * Commits a text-send admission from the chat outbox by calling its commit.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatOutbox

/** Коммит слота текстовой отправки. */
internal suspend fun commitTextAdmission(admission: ChatOutbox.TextAdmission) {
  admission.commit()
}
