/*
 * Supplies the voice-recording microphone icon as a stored composable lambda, tinted with the
 * theme's onSurface colour read at composition, so it follows theme changes.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import ru.garsario.garsario.ui.icons.XionIcons

/**
 * Иконка записи голосового сообщения.
 */
object VoiceRecordingUiComposables {

    val micIcon: @Composable () -> Unit = {
        Icon(
            XionIcons.mic,
            contentDescription = "Записать голосовое",
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}
