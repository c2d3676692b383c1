/*
 * Reports which chat the navigation host is showing right now. The back stack is observed as
 * Compose state, and the chat id is returned only when the current destination is the chat route,
 * so any composable that reads it recomposes as the user navigates.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.toRoute
import androidx.navigation.compose.currentBackStackEntryAsState

import ru.garsario.garsario.app.nav.ChatRoute

/**
 * Id открытого сейчас чата, или `null`, если ничего не открыто или текущая цель — не [ChatRoute].
 *
 * `hasRoute<ChatRoute>()` проверяется до `toRoute<ChatRoute>()`, чтобы не разбирать чужой маршрут.
 */
@Composable
fun openedChatId(nav: NavHostController): String? {
    // Observed as state, so callers recompose on each back-stack change; with no current entry the
    // result is null.
    val entry by nav.currentBackStackEntryAsState()
    return entry?.takeIf { it.destination.hasRoute<ChatRoute>() }?.toRoute<ChatRoute>()?.chatId
}
