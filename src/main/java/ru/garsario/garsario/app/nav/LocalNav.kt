package ru.garsario.garsario.app.nav

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.toRoute

// NavHostController, доступный любой composable-destination через CompositionLocal.
// Без provider'а default бросает явный IllegalStateException.
val LocalNavController = staticCompositionLocalOf<NavHostController> {
    error("NavController не предоставлен")
}

// Переход на DesktopEmptyRoute: стек снимается до него (не включительно), без дублей сверху.
fun NavHostController.closeToDesktop() {
    navigate(DesktopEmptyRoute) {
        popUpTo<DesktopEmptyRoute> { inclusive = false }
        launchSingleTop = true
    }
}

// Ключ savedStateHandle записи открытого чата: сообщение, которое ему показать.
const val HIGHLIGHT_MESSAGE_KEY = "highlight_message"

// Если сверху уже открыт ChatRoute с тем же chatId, повторный переход не выполняется: сообщение
// маршрута (highlightMessageId) передаётся открытому чату через savedStateHandle его записи.
fun NavHostController.openChat(route: ChatRoute) {
    val top = currentBackStackEntry
    // Any decoding failure counts as "not the same chat", so navigation still happens.
    val same = runCatching {
        // Checks the route name first so toRoute only decodes entries that are ChatRoute.
        top != null &&
            top.destination.route?.startsWith(ChatRoute::class.qualifiedName!!) == true &&
            top.toRoute<ChatRoute>().chatId == route.chatId
    }.getOrDefault(false)
    if (same) {
        route.highlightMessageId?.let { top?.savedStateHandle?.set(HIGHLIGHT_MESSAGE_KEY, it) }
        return
    }
    navigate(route) {
        // Pops everything above the start destination, so opening chats never stacks them.
        popUpTo(graph.findStartDestination().id)
    }
}
