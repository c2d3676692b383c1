/*
 * Supplies the voice player bar's close icon as a stored composable lambda, labelled "Закрыть
 * плеер" for accessibility services.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import androidx.compose.runtime.Composable

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Иконка закрытия плеера голосовых.
 */
internal object GlobalVoiceBarComposables {

    val closeIcon: @Composable () -> Unit = {
        Icon(XionIcons.close, contentDescription = "Закрыть плеер")
    }
}
