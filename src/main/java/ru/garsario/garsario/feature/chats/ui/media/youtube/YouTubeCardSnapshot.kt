/*
 * Immutable record pairing a YouTube video with its optional title, preview image data and retry
 * timestamps.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

/**
 * Every field but video has a default, so a snapshot can be built from the video alone.
 */
data class YouTubeCardSnapshot(
    val video: YouTubeVideo,
    val title: String? = null,
    val previewUrl: String? = null,
    val fresh: Boolean = false,
    val retryAtMs: Long? = null,
    val previewBytes: ByteArray? = null,
    val previewMime: String? = null,
    val previewRetryAtMs: Long? = null,
)
