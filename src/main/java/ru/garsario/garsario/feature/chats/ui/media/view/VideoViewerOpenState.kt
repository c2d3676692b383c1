/*
 * Tracks, as Compose state, how a chat video is opened: its downloaded local source, a
 * request-level message and whether an external program was asked to play it. Download and
 * external-open callbacks update it, and the UI reads autoplay and displayedError.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class VideoViewerOpenState(uriAvailable: Boolean) {
    var source by mutableStateOf<String?>(null)
        private set
    var requestError by mutableStateOf(
        if (uriAvailable) null else VideoOpenTexts.FAILED
    )
        private set
    var externalRequested by mutableStateOf(false)
        private set

    /**
     * Once external playback is requested, the built-in player stops autoplaying.
     */
    val autoplay: Boolean get() = !externalRequested

    fun loaded(localUri: String) {
        source = localUri
        if (requestError == VideoOpenTexts.FAILED) requestError = null
    }

    fun downloadFailed() {
        requestError = VideoOpenTexts.FAILED
    }

    fun beginExternal() {
        externalRequested = true
    }

    fun externalFinished(downloaded: Boolean, opened: Boolean) {
        requestError = when {
            !downloaded -> VideoOpenTexts.FAILED
            !opened -> VideoOpenTexts.NO_PLAYER
            else -> VideoOpenTexts.OPENED_IN_WINDOWS
        }
    }

    fun displayedError(playerError: String?): String? = when {
        requestError != null -> requestError
        // A player error counts only after a source has loaded and no request message is set, and
        // then shows as CANT_PLAY.
        playerError == null || source == null -> null
        else -> VideoOpenTexts.CANT_PLAY
    }
}
