package ru.garsario.garsario.core.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Запомнить когда показали диалог */
internal fun MutablePreferences.setNotifPromptAt(ms: Long) {
    set(LocalSettings.KEY_NOTIF_PROMPT_AT, ms)
}
