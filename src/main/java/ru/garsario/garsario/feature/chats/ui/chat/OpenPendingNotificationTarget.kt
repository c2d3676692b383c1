/*
 * Opens a pending notification target in the view model, only when it belongs to this route's chat
 * and NotificationTargets.consume accepts it.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.State
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.push.NotificationTargetIntent
import ru.garsario.garsario.core.push.NotificationTargets

internal suspend fun openPendingNotificationTarget(
    notificationTargetDelegate: State<NotificationTargetIntent?>,
    route: ChatRoute,
    vm: ChatViewModel,
) {
    // A missing intent, or one for another chat, returns here and is never consumed.
    val intent = notificationTargetDelegate.value
        ?.takeIf { it.chatId == route.chatId }
        ?: return
    if (!NotificationTargets.consume(intent)) return
    vm.openNotificationTarget(intent.messageId, intent.queuedAt, intent.isCurrent())
}
