package ru.garsario.garsario.feature.settings.ui

import ru.garsario.garsario.feature.chats.data.ChatSummary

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
