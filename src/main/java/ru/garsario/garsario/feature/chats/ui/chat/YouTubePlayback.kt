/*
 * Keeps the one YouTubeTarget that is playing app-wide, as a StateFlow collected by cards and the
 * expanded view. Every change goes through a synchronized method, and starting a target replaces
 * any other.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class YouTubePlayback {
    private val mutable = MutableStateFlow<YouTubeTarget?>(null)
    val active: StateFlow<YouTubeTarget?> = mutable.asStateFlow()

    @Synchronized
    fun start(target: YouTubeTarget, current: () -> Boolean): Boolean {
        // The id must be exactly 11 of these characters.
        if (!current() || !Regex("[A-Za-z0-9_-]{11}").matches(target.videoId)) return false
        mutable.value = target
        return true
    }

    @Synchronized
    fun expand(target: YouTubeTarget, current: () -> Boolean): Boolean {
        // Only the target already playing can expand; a stale one is ignored.
        if (!current() || mutable.value != target) return false
        mutable.value = target.copy(expanded = true)
        return true
    }

    /**
     * A stale card, such as one being disposed after another video started, matches nothing and
     * leaves the other playback running.
     */
    @Synchronized fun stop(target: YouTubeTarget) {
        val value = mutable.value ?: return
        // Compares with expanded reset, so stop matches the target whether or not it was expanded.
        if (value.copy(expanded = false) == target.copy(expanded = false)) mutable.value = null
    }

    /**
     * Ends playback only if the active target belongs to this chat.
     */
    @Synchronized fun stopChat(chatId: String) {
        val value = mutable.value ?: return
        if (value.chatId == chatId) mutable.value = null
    }

    @Synchronized
    fun stopAll() { mutable.value = null }

    companion object {
        /**
         * Shared instance used by the cards, the player and the expanded view.
         */
        val app = YouTubePlayback()
    }
}
