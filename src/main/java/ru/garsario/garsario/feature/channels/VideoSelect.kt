/*
 * Callback that stores the selected video attachment in shared state, replacing any previous one.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.chats.data.Attachment

internal class VideoSelect(
    private val videoState: MutableState<Attachment?>,
) : (Attachment) -> Unit {
    override fun invoke(it: Attachment) {
        videoState.value = it
    }
}
