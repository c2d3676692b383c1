/*
 * Turns gestures on chat message bubbles into screen state: it writes the chosen sheet or dialog
 * into the shared MutableState holders and passes selection, reactions, replies and day toggles on
 * to the view model. The anchors recorded in messageContextAnchors decide whether a long press or
 * tap may open a sheet, and removing an anchor closes the sheet open for that message.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntRect
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.common.ChatMediaEntryPoint

internal class ChatBubbleActions(
    private val messageContextAnchors: SnapshotStateMap<String, IntRect>,
    private val sheet: MutableState<ChatSheet?>,
    private val vm: ChatViewModel,
    private val dialog: MutableState<ChatDialog?>,
) : BubbleActions {
    /** Запоминает якорь пузыря; при `bounds == null` якорь удаляется. */
    override fun onContextAnchor(m: ChatMessage, bounds: IntRect?) {
        if (bounds != null) messageContextAnchors[m.id] = bounds
        else {
            messageContextAnchors.remove(m.id)
            // Якорь пропал, пока открыт лист этого сообщения, — закрываем лист.
            // Листы других сообщений не трогаем.
            val sheetId = when (val s = sheet.value) {
                is ChatSheet.Actions -> s.m.id
                is ChatSheet.Pending -> s.m.id
                is ChatSheet.Moderation -> s.m.id
                else -> null
            }
            if (sheetId == m.id) sheet.value = null
        }
    }

    override fun onLongPress(m: ChatMessage) {
        if (messageContextAnchors[m.id] == null) return  // выехавший пузырь не вызывает меню
        val s = vm.state.value
        // Moderation comes first, so an admin in a moderated chat gets the moderation sheet even
        // for a local message; otherwise local messages get Pending and sent ones get Actions.
        sheet.value = if (s.info.isModerated && s.isAdmin) ChatSheet.Moderation(m)
        else if (m.isLocal) ChatSheet.Pending(m) else ChatSheet.Actions(m)
    }

    override fun onTap(m: ChatMessage) {
        // A tap opens a sheet only for a local message whose anchor is recorded; any other tap
        // does nothing here.
        if (m.isLocal && messageContextAnchors[m.id] != null) sheet.value = ChatSheet.Pending(m)
    }

    override fun onToggleSelect(m: ChatMessage) = vm.toggleSelect(m)

    override fun onQuoteTap(m: ChatMessage) = vm.jumpToReply(m)

    override fun onAuthor(m: ChatMessage) {
        // An empty senderId opens no author card.
        if (m.senderId.isNotEmpty()) dialog.value =
            ChatDialog.Card(m.senderId, m.senderName, m.senderAvatar)
    }

    override fun onReact(m: ChatMessage, emoji: String) = vm.react(m, emoji)

    override fun onCallRecord(m: ChatMessage, video: Boolean) {
        dialog.value = ChatDialog.CallBack(video)
    }

    override fun onToggleDay(dayKey: Int) = vm.toggleDay(dayKey)

    override fun onSelectDay(dayKey: Int) = vm.selectWholeDay(dayKey)

    override fun onForward(m: ChatMessage) {
        sheet.value = ChatSheet.Forward(m)
    }

    override fun onSwipeReply(m: ChatMessage) = vm.startReply(m)

    /** Stops the file downloads that a tap on the row's file cards started. */
    override fun cancelMediaDownload(serverId: String?) {
        // Looks for the message row whose id equals serverId; a null serverId, or one not found in
        // the rows, returns without cancelling anything.
        val m = vm.state.value.rows.firstNotNullOfOrNull { (it as? ChatRow.Message)?.message?.takeIf { m -> m.id == serverId } } ?: return
        // Cancels each attachment of that message by its url, through the file opener taken from
        // Xion.graph.
        m.attachments.forEach { (Xion.graph as ChatMediaEntryPoint).fileOpener().cancel(it.url) }
    }
}
