package ru.garsario.garsario.feature.settings.ui

// Части бейджа «Настройки»; `total` — сумма счётчиков плюс единица за доступное обновление.
data class SettingsBadgeParts(
    val suggestions: Int = 0,
    val admins: Int = 0,
    val update: Boolean = false,
    val reports: Int = 0,
) {
    /**
     * 2 suggestions, 1 admin and an available update give a total of 4.
     */
    val total get() = suggestions + admins + reports + if (update) 1 else 0
}
