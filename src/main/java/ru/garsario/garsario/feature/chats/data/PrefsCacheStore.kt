/*
 * Keeps one cached snapshot string under a fixed key in its own prefs file. read() gives null when
 * nothing is stored.
 */
package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.platform.KeyValuePrefs

internal class PrefsCacheStore(private val prefs: KeyValuePrefs) : CacheStore {
    override fun read() = prefs.getString("snapshot121", null)
    /**
     * Clears the whole prefs file first, so only this snapshot remains.
     */
    override fun write(value: String?) = prefs.edit().clear().putString("snapshot121", value).apply()
}
