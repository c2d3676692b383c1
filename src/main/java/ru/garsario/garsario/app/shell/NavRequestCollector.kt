package ru.garsario.garsario.app.shell

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.app.nav.openChat
import ru.garsario.garsario.core.log.UiPerformance
import ru.garsario.garsario.core.push.NotificationTargets

/**
 * Сборщик запросов навигации правой панели: навигирует, только если запрос
 * ещё актуален ([NavRequests.Pending.isCurrent]), иначе молча пропускает его.
 * Для [ChatRoute] с [ChatRoute.notificationMessageId] до навигации передаёт
 * цель-сообщение в `NotificationTargets`.
 */
internal class NavRequestCollector(private val right: NavHostController) : FlowCollector<NavRequests.Pending> {
    override suspend fun emit(value: NavRequests.Pending) {
        val route = value.route
        // A request that is no longer current is dropped here with no navigation.
        if (value.isCurrent()) {
            if (route is ChatRoute) {
                route.notificationMessageId?.let { messageId ->
                    // замер: время от постановки запроса в очередь до навигации
                    UiPerformance.stage("notification-nav-queue", value.queuedAt)
                    // The target is offered before openChat below, so it is already in place when
                    // the chat route opens.
                    NotificationTargets.offer(
                        route.chatId, messageId, value.queuedAt, value.isCurrent,
                    )
                }
            }
            // singleTop keeps a repeated request from stacking a second copy of the top screen.
            if (route is ChatRoute) right.openChat(route) else right.navigate(route) { launchSingleTop = true }
        }
    }
}
