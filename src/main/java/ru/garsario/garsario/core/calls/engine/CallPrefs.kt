package ru.garsario.garsario.core.calls.engine

import ru.garsario.garsario.core.storage.AudioRoutePref

/** Настройки, которые движок звонков читает во время сеанса. */
interface CallPrefs {
    /** Дождаться загрузки настроек. */
    suspend fun awaitLoaded()
    /**
     * Read during the session; call awaitLoaded() first so settings are loaded.
     */
    val weakNetMode: Boolean
    val audioRoutePref: AudioRoutePref
}
