package ru.garsario.garsario.app.shell

import androidx.lifecycle.ViewModel
import androidx.navigation.NavHostController
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.list.personalChats
import ru.garsario.garsario.feature.settings.ui.SettingsBadge
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.feature.shell.HomeTabs
import ru.garsario.garsario.feature.shell.ShellBadges

class DesktopShellViewModel @Inject constructor(
    private val tabs: HomeTabs,
    private val chatList: ChatListRepository,
    badges: ShellBadges,
    settingsBadge: SettingsBadge,
    /** Запросы навигации — см. [NavRequests]. */
    val requests: NavRequests,
) : ViewModel() {
    val current: StateFlow<HomeTab> = tabs.current
    val chatsBadge: StateFlow<Int> = badges.chatsTab
    val settingsBadge: StateFlow<Int> = settingsBadge.count

    /** Чаты — адресаты пересылки; тот же поток, что и [ChatListRepository.current]. */
    val shareTargets: StateFlow<List<ChatSummary>> = chatList.current

    fun select(tab: HomeTab) = tabs.select(tab)

    /** Returns the right pane to its start screen; false keeps the start destination itself. */
    fun closePane(right: NavHostController) {
        right.popBackStack(right.graph.startDestinationId, false)
    }

    // соседний личный чат по списку (Alt+↑/↓); чат не найден — первый в списке
    fun neighbour(currentId: String?, step: Int): ChatSummary? {
        // This reads a single snapshot of the list, and only personal chats are stepped through.
        val chats = personalChats(chatList.current.value)
        if (chats.isEmpty()) return null
        val i = chats.indexOfFirst { it.id == currentId }
        // Example: with 3 chats and the current one at index 2, step +1 gives getOrNull(3) = null,
        // so there is no wrap-around. Step -1 gives index 1.
        return if (i < 0) chats.first() else chats.getOrNull(i + step)
    }
}
