package ru.garsario.garsario.feature.settings.ui

import ru.garsario.garsario.feature.chats.data.ChatSummary
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.update.UpdateService
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.safety.data.SafetyRepository

private val SECTION_KEYS = setOf("events", "announcements", "voting")
internal const val SYSTEM_SUGGESTIONS = "suggestions"
internal const val SYSTEM_ADMINS = "admins"

/** Счётчики для бейджа «Настройки»: предложения, админ-чат (только админам) и обновление. */
fun settingsBadgeParts(chats: List<ChatSummary>, isAdmin: Boolean, updateAvailable: Boolean): SettingsBadgeParts {
    var suggestions = 0
    var admins = 0
    for (c in chats) {
        // Chats without a system key are never counted.
        val k = c.systemKey ?: continue
        if (k in SECTION_KEYS) continue // чаты разделов в бейдж не входят
        // Unknown keys add nothing; with isAdmin false, 3 unread in the admin chat add 0.
        when (k) {
            SYSTEM_ADMINS -> if (isAdmin) admins += c.unread
            SYSTEM_SUGGESTIONS -> suggestions += c.unread
        }
    }
    // reports keeps its default of 0.
    return SettingsBadgeParts(suggestions = suggestions, admins = admins, update = updateAvailable)
}

/**
 * The settings tab's badge count, built from the current chats, an available update and, for an
 * admin, the open safety reports, and kept app-scoped.
 */
@Singleton
class SettingsBadge @Inject constructor(
    chats: ChatListRepository,
    auth: AuthRepository,
    updates: UpdateService,
    safety: SafetyRepository,
    @ApplicationScope scope: CoroutineScope,
) {
    /** The parts behind [count]; open reports only count for an admin. */
    val parts: StateFlow<SettingsBadgeParts> =
        combine(
            chats.current,
            auth.state.map { it.user?.isAdmin == true }.distinctUntilChanged(),
            updates.state.map { it.available }.distinctUntilChanged(),
            safety.openReports,
        ) { list, isAdmin, update, reports ->
            settingsBadgeParts(list, isAdmin, update).copy(reports = if (isAdmin) reports else 0)
        }.stateIn(scope, SharingStarted.Eagerly, SettingsBadgeParts())

    /**
     * Started eagerly in the app scope, so it holds the latest total even before anything collects
     * it, and reads 0 until the first value from parts is mapped. As a StateFlow it only emits
     * when the total changes, so a change in parts that keeps the same sum does not re-notify
     * collectors.
     */
    val count: StateFlow<Int> = parts
        .map { it.total }
        .stateIn(scope, SharingStarted.Eagerly, 0)
}
