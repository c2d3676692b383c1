/*
 * Suspending fetch of a video's preview image bytes; it may return null.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

fun interface YouTubePreviewSource {
    /**
     * Previews are not checked here; call valid() before use.
     */
    suspend fun fetch(video: YouTubeVideo): YouTubePreview?
}
