package ru.garsario.garsario.feature.chats.ui.media.youtube

/**
 * A bare snapshot needs only the video; every other field defaults to absent.
 */
data class YouTubeCardSnapshot113(
    val video: YouTubeVideo113,
    val title: String? = null,
    val previewUrl: String? = null,
    val fresh: Boolean = false,
    val retryAtMs: Long? = null,
    val previewBytes: ByteArray? = null,
    val previewMime: String? = null,
    val previewRetryAtMs: Long? = null,
)
