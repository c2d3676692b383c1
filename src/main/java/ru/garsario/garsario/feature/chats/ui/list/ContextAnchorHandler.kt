package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.motion.contextAnchor

/** Reports the row's bounds in the window as the anchor for its context menu. */
internal class ContextAnchorHandler(
    private val actions: ChatsListActions,
    private val chat: ChatSummary,
) : (LayoutCoordinates) -> Unit {
    /**
     * Called on each global layout change, so the anchor is re-sent whenever the row moves or
     * resizes. Bounds are window-relative.
     */
    override fun invoke(coords: LayoutCoordinates) {
        actions.onContextAnchor(chat.id, coords.boundsInWindow().contextAnchor())
    }
}
