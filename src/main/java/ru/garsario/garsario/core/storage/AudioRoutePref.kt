/*
 * Defines the selectable audio output routes, each pairing a stored key with a display title.
 */
package ru.garsario.garsario.core.storage

enum class AudioRoutePref(val key: String, val title: String) {
    Auto("auto", "Как обычно"),
    Receiver("receiver", "Разговорный динамик"),
    Speaker("speaker", "Громкая связь"),
    Bluetooth("bluetooth", "Bluetooth-гарнитура");

    companion object {
        /**
         * Returns null for a null or unknown key; callers choose their own fallback.
         */
        fun fromKey(key: String?): AudioRoutePref? = entries.firstOrNull { it.key == key }
    }
}
