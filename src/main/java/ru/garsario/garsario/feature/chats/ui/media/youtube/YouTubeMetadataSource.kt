/*
 * Suspending lookup of a video's title and thumbnail URL; it may return null.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

fun interface YouTubeMetadataSource {
    /**
     * Results are not checked here; apply validFor before use.
     */
    suspend fun fetch(video: YouTubeVideo): YouTubeMetadata?
}
