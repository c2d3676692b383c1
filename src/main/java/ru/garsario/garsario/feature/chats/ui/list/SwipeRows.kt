package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Хранит ключ открытой строки: открытой считается не больше одной строки.
 */
@Stable
class SwipeRows {
    /**
     * One key slot means at most one open row; setting a new key replaces the old one.
     */
    var openKey: Any? by mutableStateOf(null)
        internal set
    /** Открыта ли сейчас какая-либо строка. */
    val anyOpen: Boolean get() = openKey != null
    fun closeAll() { openKey = null }
}
