/*
 * Adds the message search, new chat and subgroups destinations to a navigation graph, each keyed
 * by its type-safe route class and given the shared controller for further navigation.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.garsario.garsario.app.nav.MessageSearchRoute
import ru.garsario.garsario.app.nav.NewChatRoute
import ru.garsario.garsario.app.nav.SubgroupsRoute
import ru.garsario.garsario.feature.chats.ui.newchat.NewChatScreen
import ru.garsario.garsario.feature.chats.ui.search.MessageSearchScreen
import ru.garsario.garsario.feature.chats.ui.subgroups.SubgroupsScreen

/**
 * Регистрирует экраны поиска сообщений, нового чата и подгрупп.
 */
fun NavGraphBuilder.chatsListGraph(nav: NavHostController) {
    // The back stack entry is ignored here; each screen receives only the controller.
    composable<MessageSearchRoute> { MessageSearchScreen(nav) }
    composable<NewChatRoute> { NewChatScreen(nav) }
    composable<SubgroupsRoute> { SubgroupsScreen(nav) }
}
