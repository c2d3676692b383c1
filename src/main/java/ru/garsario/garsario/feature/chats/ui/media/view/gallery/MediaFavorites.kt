/*
 * Keeps favourite message ids in a named preferences store and mirrors them in a state flow, so
 * collectors of ids see each toggle at once. The stored set is loaded on construction, and each
 * toggle flips one id in the flow and then writes the whole new set back.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.KeyValuePrefs

/**
 * Локальное «Избранное»: id сообщений, помеченных избранным, хранятся в настройках устройства.
 */
@Singleton
class MediaFavorites @Inject constructor() {

    private val prefs: KeyValuePrefs = AppDirs.prefs("media_favorites")

    private val state: MutableStateFlow<Set<String>> = MutableStateFlow(
        prefs.getStringSet(KEY, emptySet()) ?: emptySet(),
    )

    /** id сообщений, помеченных избранным. */
    val ids: Flow<Set<String>> = state

    /** Переключить пин и вернуть новое состояние (true — теперь в избранном). */
    suspend fun toggle(messageId: String): Boolean = toggleNow(messageId)

    /**
     * Synchronized so concurrent toggles cannot both read the same old set and drop one change.
     */
    @Synchronized
    fun toggleNow(messageId: String): Boolean {
        val current = state.value
        val nowPinned = messageId !in current
        val next = if (nowPinned) current + messageId else current - messageId
        state.value = next
        prefs.edit().putStringSet(KEY, next).apply()
        return nowPinned
    }

    private companion object {
        const val KEY = "message_ids"
    }
}
