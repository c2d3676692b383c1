/*
 * Adapts ChatViewModel to ChatGalleryHost. The three properties read vm.state.value on each
 * access, so the gallery sees the current user id, admin flag and read-only flag rather than
 * values fixed when the host was built. Each action calls exactly one view model method.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.ChatGalleryHost

internal class ChatGalleryHostImpl(private val vm: ChatViewModel) : ChatGalleryHost {
    override val myId: String? get() = vm.state.value.me?.id
    override val isAdmin: Boolean get() = vm.state.value.isAdmin
    override val readOnly: Boolean get() = vm.state.value.info.readOnly

    override fun reply(m: ChatMessage) = vm.startReply(m)
    override fun react(m: ChatMessage, emoji: String) = vm.react(m, emoji)
    override fun forwardTargets(): List<ChatSummary> = vm.forwardTargets()
    override fun forward(target: ChatSummary, m: ChatMessage) = vm.forwardOne(target, m)
    override fun delete(m: ChatMessage) = vm.deleteMessage(m)
    override fun showInChat(m: ChatMessage) = vm.showMessage(m.id)
}
