/*
 * Forwards attach events' media to a send callback unless an optional stillAuthorized check
 * returns false; Send also reports the outcome through disposition.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia

fun AttachEvent.Ready.dispatchMedia(send: (List<OutgoingMedia>) -> Unit) {
    // A null stillAuthorized counts as authorized, because only an explicit false skips sending.
    if (stillAuthorized?.invoke() != false) send(listOf(OutgoingMedia(attachments)))
}

fun AttachEvent.Send.dispatchMedia(send: (List<OutgoingMedia>) -> Unit) {
    if (stillAuthorized?.invoke() == false) {
        disposition?.invoke(false)
        return
    }
    try {
        send(messages)
        disposition?.invoke(true)
    } catch (error: Throwable) {
        // The failure is reported before the error is rethrown to the caller.
        disposition?.invoke(false)
        throw error
    }
}
