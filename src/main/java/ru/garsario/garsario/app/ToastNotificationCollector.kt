/*
 * Turns each desktop notice into an on-screen notification and drops notices that fail the
 * ownership check. Plain notices with neither a tone nor an actor avatar go through the tray's
 * basic notification. All other notices go through MessageSounds.toast, with an activation URL
 * registered in the ledger so that a later click can be matched back to the notice.
 */
package ru.garsario.garsario.app

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.core.push.DesktopNotice
import ru.garsario.garsario.core.push.NotificationOwnership
import ru.garsario.garsario.core.push.ToastActivationLedger
import ru.garsario.garsario.core.sound.MessageSounds
import ru.garsario.garsario.core.sound.MessageTone

internal class ToastNotificationCollector(
    private val activations: ToastActivationLedger,
    private val tray: TrayState,
    private val ownership: NotificationOwnership,
) : FlowCollector<DesktopNotice> {
    override suspend fun emit(value: DesktopNotice) {
        if (!value.owned(ownership)) return
        // A notice that has an avatar but no tone still takes the toast path, and it is played
        // with MessageTone.Silent.
        if (value.messageTone == null && value.actorAvatarUrl == null) {
            tray.sendNotification(Notification(value.title, value.text, Notification.Type.None))
        } else {
            MessageSounds.toast(
                title = value.title,
                text = value.text,
                tone = value.messageTone ?: MessageTone.Silent,
                actorAvatarUrl = value.actorAvatarUrl,
                groupAvatarUrl = value.groupAvatarUrl,
                activationUrl = activations.register(value),
            )
        }
    }
}
