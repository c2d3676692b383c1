package ru.garsario.garsario.feature.shell

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.badge.AppBadge
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.ui.list.mainChats
import ru.garsario.garsario.feature.chats.ui.list.personalChats
import ru.garsario.garsario.feature.reads.data.ReadsRepository

/**
 * Unread badges of the shell: the Chats rail badge (chats with unread messages, counted as the
 * list counts them) and the app badge (that plus the unread family sections; 0 when signed out).
 */
@Singleton
class ShellBadges @Inject constructor(
    private val chats: ChatListRepository,
    private val reads: ReadsRepository,
    private val auth: AuthRepository,
    private val appBadge: AppBadge,
    private val visibility: AppVisibility,
    @ApplicationScope private val scope: CoroutineScope,
) {
    val chatsTab: StateFlow<Int> = chats.current
        .map { all -> mainChats(personalChats(all)).count { it.hasUnread } }
        .stateIn(scope, SharingStarted.Eagerly, 0)

    private var started = false

    fun start() {
        if (started) return
        started = true
        scope.launch {
            combine(chatsTab, reads.unread, auth.state) { tab, sections, account ->
                if (account.user == null) 0 else tab + sections.total
            }.collect { appBadge.set(it) }
        }
        // Section counters are reloaded for a signed-in account each time the app comes forward.
        scope.launch {
            combine(auth.state, visibility.foreground) { account, front -> account.user?.id != null && front }
                .distinctUntilChanged()
                .collect { if (it) runCatching { reads.refresh() } }
        }
    }
}
