/*
 * Lists the chat wallpaper modes, each with a stored key and a display title.
 */
package ru.garsario.garsario.core.theme

enum class ChatWallpaperMode(val key: String, val title: String) {
    Theme("theme", "Фон темы"), Admin("admin", "Фон из админки"), Plain("plain", "Без рисунка"), Autumn("autumn-landscape", "Осенние горы");

    companion object {
        /**
         * Unknown or null keys fall back to Theme.
         */
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key } ?: Theme
    }
}
