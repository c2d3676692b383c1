package ru.garsario.garsario.feature.chats.ui.media.animation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Shows the prompt that lets the user load the GIF/sticker.
 */
internal fun setLoadingNote(note: MutableState<String>): suspend CoroutineScope.() -> Unit = {
    note.value = "Загрузить GIF / стикер"
}
