package ru.garsario.garsario.feature.chats.ui.list

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatSummary

/** Side-effecting chat-row commands. They mutate server state via [ChatListRepository] and carry
 *  no screen-local state. Success messages and errors surface through [say]. */
class ChatRowCommands(
    private val chats: ChatListRepository,
    private val scope: CoroutineScope,
    private val say: (String) -> Unit,
) {
    /**
     * Runs the block on scope and says done only if it completes. A failure is reported as
     * commandErrorText and suppresses done. Cancellation is rethrown so it stops the coroutine
     * instead of showing as an error.
     */
    private fun run(done: String? = null, block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                say(commandErrorText(e))
                // Returning here keeps a failed command from also showing its success text.
                return@launch
            }
            // If saying done throws, its error text is reported instead.
            try {
                if (done != null) say(done)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                say(commandErrorText(e))
            }
        }
    }

    // Each kind is a direct, unconditional server set; Read reads the chat, which also clears the
    // mark. Only archive/unarchive report success; a failed pin is reported with its own error text.
    fun swipe(kind: SwipeKind, c: ChatSummary) {
        when (kind) {
            SwipeKind.Unread -> run { chats.setMarkedUnread(c.id, true) }
            SwipeKind.Read -> run { chats.markRead(c.id) }
            // Launched directly rather than through run so failures use pinErrorText. Nothing is
            // said on success.
            SwipeKind.Pin -> scope.launch {
                try {
                    chats.setPinned(c.id, true)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    say(pinErrorText(e))
                }
            }
            SwipeKind.Unpin -> run { chats.setPinned(c.id, false) }
            SwipeKind.Archive -> run("Чат в архиве") { chats.setArchived(c.id, true) }
            SwipeKind.Unarchive -> run("Чат вернулся в список") { chats.setArchived(c.id, false) }
            // More and the call kinds do nothing here.
            SwipeKind.More, SwipeKind.AudioCall, SwipeKind.VideoCall -> Unit
        }
    }

    // Every op is an unconditional server set; clear, delete, block and unblock report success.
    // Block/unblock are skipped when the chat has no peer.
    fun more(item: MoreItem, c: ChatSummary) {
        when (item) {
            MoreItem.Select, MoreItem.Info -> Unit // no-op here
            // Delegating to swipe keeps menu and swipe results identical, including the pin error
            // text.
            MoreItem.Read -> swipe(SwipeKind.Read, c)
            MoreItem.Unread -> swipe(SwipeKind.Unread, c)
            MoreItem.Archive -> swipe(SwipeKind.Archive, c)
            MoreItem.Unarchive -> swipe(SwipeKind.Unarchive, c)
            MoreItem.Pin -> swipe(SwipeKind.Pin, c)
            MoreItem.Unpin -> swipe(SwipeKind.Unpin, c)
            MoreItem.Mute -> run { chats.setMuted(c.id, true) }
            MoreItem.Unmute -> run { chats.setMuted(c.id, false) }
            // setFavorite takes a list, so the single id is wrapped.
            MoreItem.FavoriteAdd -> run { chats.setFavorite(listOf(c.id), true) }
            MoreItem.FavoriteRemove -> run { chats.setFavorite(listOf(c.id), false) }
            MoreItem.Clear -> run("Чат очищен") { chats.clearChat(c.id) }
            MoreItem.Delete -> run("Чат удалён") { chats.deleteChat(c.id) }
            // With a null peerId nothing is launched and nothing is said.
            MoreItem.Block -> c.peerId?.let { p -> run("${chatDisplayTitle(c)} заблокирован(а)") { chats.setBlocked(p, true) } }
            MoreItem.Unblock -> c.peerId?.let { p -> run("${chatDisplayTitle(c)} разблокирован(а)") { chats.setBlocked(p, false) } }
        }
    }
}
