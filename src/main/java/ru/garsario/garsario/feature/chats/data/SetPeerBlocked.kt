/*
 * Writes a peer's blocked flag through the chat DAO, keyed by peer id rather than chat id.
 */
package ru.garsario.garsario.feature.chats.data

internal class SetPeerBlocked(
        private val owner: ChatListRepository,
        private val peerId: String,
        private val blocked: Boolean,
) {
    suspend operator fun invoke() {
        owner.dao.setPeerBlocked(peerId, blocked)
    }
}
