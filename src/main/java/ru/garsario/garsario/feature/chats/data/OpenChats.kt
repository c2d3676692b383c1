package ru.garsario.garsario.feature.chats.data

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The chats the user is looking at, kept as a stack: the last one opened is
 * [current].
 */
@Singleton
class OpenChats @Inject constructor() {

    private val _open = MutableStateFlow<List<String>>(emptyList())
    val open: StateFlow<List<String>> = _open.asStateFlow()

    /** What is on screen, or null. */
    val current: String? get() = _open.value.lastOrNull()

    fun isOpen(chatId: String): Boolean = chatId in _open.value

    /**
     * Duplicates are kept: after opening a, b, a and closing a, the stack is [a, b], so a stays
     * open and b becomes current.
     */
    fun opened(chatId: String) { _open.update { it + chatId } }

    /**
     * Removes the most recent registration of [chatId]; a chat that isn't
     * open leaves the stack unchanged.
     */
    fun closed(chatId: String) { _open.update { s -> val i = s.lastIndexOf(chatId); if (i < 0) s else s.toMutableList().also { it.removeAt(i) } } }
}
