/*
 * Registers the chat destinations on a navigation graph, each keyed by a type-safe route class.
 * Where a route carries arguments, the back-stack entry is decoded into that route object and
 * handed to the screen with the shared controller. The chat screen also receives the entry's saved
 * state handle.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute

import ru.garsario.garsario.app.nav.AdminChatRoute
import ru.garsario.garsario.app.nav.ArchivedChatsRoute
import ru.garsario.garsario.app.nav.ChatInfoRoute
import ru.garsario.garsario.app.nav.ChatMediaRoute
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.feature.chats.ui.info.ChatInfoScreen
import ru.garsario.garsario.feature.chats.ui.info.ChatMediaScreen
import ru.garsario.garsario.feature.chats.ui.list.ArchivedChatsScreen
import ru.garsario.garsario.feature.games.ChatGamesRoute
import ru.garsario.garsario.feature.games.ChatGamesScreen

/**
 * Регистрирует чат-экраны в NavHost; все они используют переданный `nav`.
 */
fun NavGraphBuilder.chatGraph(nav: NavHostController) {
    composable<ChatRoute> { backStack ->
        val args = backStack.toRoute<ChatRoute>()
        ChatScreen(route = args, nav = nav, saved = backStack.savedStateHandle)
    }
    composable<ChatGamesRoute> { backStack ->
        val args = backStack.toRoute<ChatGamesRoute>()
        // Remembered per controller so recompositions reuse one close lambda; it pops the back
        // stack and yields Unit, dropping the Boolean that popBackStack returns.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        ChatGamesScreen(route = args, onClose = onBack)
    }
    composable<ChatInfoRoute> { backStack ->
        val args = backStack.toRoute<ChatInfoRoute>()
        ChatInfoScreen(args = args, nav = nav)
    }
    composable<ChatMediaRoute> { backStack ->
        val args = backStack.toRoute<ChatMediaRoute>()
        ChatMediaScreen(args = args, nav = nav)
    }
    // These two destinations decode no arguments and give their screens only the controller.
    composable<ArchivedChatsRoute> { _ -> ArchivedChatsScreen(nav = nav) }
    composable<AdminChatRoute> { _ -> AdminChatScreen(nav = nav) }
}
