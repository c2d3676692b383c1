package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia

internal suspend fun ChatViewModel.sendMediaLoop(items: List<OutgoingMedia>, reply: ChatMessage?) {
    for ((index, m) in items.withIndex()) {
        // Only the first item carries the reply; failures of single items are ignored.
        runCatching {
            // Items are enqueued one at a time in list order; an empty list enqueues nothing.
            gw.enqueueMedia(chatId, m.attachments, m.text, if (index == 0) reply else null)
        }
    }
}
