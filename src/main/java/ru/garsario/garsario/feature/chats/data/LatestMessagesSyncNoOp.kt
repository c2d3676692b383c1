/*
 * Accepts a chat id and does nothing when invoked, returning Unit.
 */
package ru.garsario.garsario.feature.chats.data

class LatestMessagesSyncNoOp {
    suspend operator fun invoke(chatId: String) = Unit
}
