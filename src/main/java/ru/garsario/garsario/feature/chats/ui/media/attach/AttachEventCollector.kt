/*
 * Turns each attach event into a UI side effect as a flow collector; the send function is read
 * from a Compose State on every event, so a swapped callback applies to later events without
 * rebuilding the collector.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState

/**
 * Разбирает [AttachEvent]:
 * - [AttachEvent.Ready]/[AttachEvent.Send] → отправка через [dispatchMedia] текущим `send`.
 * - [AttachEvent.Snack] → показать текст через [MediaSnackState].
 */
internal class AttachEventCollector(
    private val snack: MediaSnackState,
    private val sendDelegate: State<(List<OutgoingMedia>) -> Unit>,
) : FlowCollector<AttachEvent> {
    override suspend fun emit(e: AttachEvent) {
        // The when covers every case of the sealed interface, so adding an event type fails
        // compilation until it is handled here.
        when (e) {
            is AttachEvent.Ready -> e.dispatchMedia(sendDelegate.value)
            is AttachEvent.Send -> e.dispatchMedia(sendDelegate.value)
            is AttachEvent.Snack -> snack.show(e.text)
        }
    }
}
