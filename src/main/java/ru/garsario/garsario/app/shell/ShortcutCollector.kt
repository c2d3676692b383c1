/*
 * Carries out each Shortcut against the right-pane NavHostController and the shell view model.
 * emit first reads the chat id of the top back-stack entry when that entry is a ChatRoute, then
 * picks a navigation by shortcut kind. The id feeds the in-chat search and the neighbour lookup,
 * and its absence switches search to the global form.
 */
package ru.garsario.garsario.app.shell

import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.app.nav.ArchivedChatsRoute
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.nav.MessageSearchRoute
import ru.garsario.garsario.app.nav.NewChatRoute
import ru.garsario.garsario.app.nav.openChat
import ru.garsario.garsario.feature.chats.ui.list.chatRoute
import ru.garsario.garsario.feature.shell.HomeTab

/**
 * Сборщик шорткатов: действие зависит от экрана правой панели.
 * Открытый чат определяется в момент обработки шортката, а не при подписке.
 */
internal class ShortcutCollector(
    private val scope: CoroutineScope,
    private val right: NavHostController,
    private val vm: DesktopShellViewModel,
) : FlowCollector<Shortcut> {
    override suspend fun emit(value: Shortcut) {
        // Any exception while decoding the entry's arguments yields null, so the shortcut then
        // acts as if no chat is open.
        val current = scope.runCatching {
            val entry = right.currentBackStackEntry
            val route = entry?.destination?.route
            // The destination route string is matched by the ChatRoute class name prefix before
            // toRoute decodes it; other screens give null.
            if (entry != null && route?.startsWith(ChatRoute::class.qualifiedName!!) == true) {
                entry.toRoute<ChatRoute>().chatId
            } else {
                null
            }
        }.getOrNull()
        when (value) {
            Shortcut.NewChat -> right.navigate(NewChatRoute(false))
            Shortcut.SearchChats -> vm.select(HomeTab.Chats)
            Shortcut.SearchInChat ->
                if (current != null) {
                    // The title is read again from the current entry and passed as is, possibly
                    // null, together with the chat id.
                    right.currentBackStackEntry?.toRoute<ChatRoute>()?.title.let {
                        right.navigate(MessageSearchRoute(current, it))
                    }
                } else {
                    right.navigate(MessageSearchRoute())
                }
            Shortcut.Archive ->
                // `singleTop`: повторный шорткат не кладёт второй экран архива
                right.navigate(ArchivedChatsRoute) { launchSingleTop = true }
            Shortcut.PrevChat, Shortcut.NextChat -> {
                // переключиться на вкладку чатов и открыть соседний личный чат
                vm.select(HomeTab.Chats)
                // Step is -1 for PrevChat and +1 for NextChat, so a chat at index 2 leads to 1 or
                // 3. Past either end neighbour returns null and nothing opens; with no open chat
                // it returns the first personal chat.
                vm.neighbour(current, if (value == Shortcut.PrevChat) -1 else 1)?.let { neighbour ->
                    right.openChat(chatRoute(neighbour))
                }
            }
        }
    }
}
