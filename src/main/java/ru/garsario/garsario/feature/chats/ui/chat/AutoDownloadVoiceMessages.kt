package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.State
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.chats.data.ChatMessage

// Voice messages go through the media auto-download, only while the app is in the foreground.
internal suspend fun autoDownloadVoiceMessages(voiceMessagesDelegate: State<List<ChatMessage>>) {
    // Checked once per call; in the background the list is skipped, not deferred.
    if (Xion.graph.visibility().isForeground()) {
        Xion.graph.autoMedia().recent(voiceMessagesDelegate.value)
    }
}
