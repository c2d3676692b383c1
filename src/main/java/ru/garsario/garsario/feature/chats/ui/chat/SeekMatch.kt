/*
 * Builds a suspending predicate that is true when any row has the id.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatMessage

private fun seekMatch(id: String): suspend (List<ChatMessage>) -> Boolean = { rows -> rows.any { row -> row.id == id } }
