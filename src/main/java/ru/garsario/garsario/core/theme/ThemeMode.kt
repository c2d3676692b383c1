/*
 * Defines theme modes, each pairing a stored key with a display title, and looks a mode up by key.
 */
package ru.garsario.garsario.core.theme

/** Режим выбора светлой/тёмной темы. */
enum class ThemeMode(val key: String, val title: String) {
    System("system", "Как в Windows"),
    Light("light", "Всегда светлая"),
    Dark("dark", "Всегда тёмная"),
    Schedule("schedule", "По расписанию");

    companion object {
        /**
         * Unknown or null keys give null.
         */
        fun fromKey(key: String?): ThemeMode? = entries.firstOrNull { it.key == key }
    }
}
