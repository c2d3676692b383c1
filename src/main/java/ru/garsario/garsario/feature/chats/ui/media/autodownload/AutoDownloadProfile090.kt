package ru.garsario.garsario.feature.chats.ui.media.autodownload

import kotlinx.serialization.Serializable

@Serializable
data class AutoDownloadProfile090(
    val enabled: Boolean = true,
    val photos: Boolean = true,
    val voice: Boolean = true,
    val videos: Boolean = false,
    val files: Boolean = false,
    val limitMiB: Int = 10,
) {
    init {
        // Runs on every construction, decoded profiles included, so an unsupported limit throws
        // IllegalArgumentException.
        require(limitMiB in AUTO_DOWNLOAD_LIMITS_MIB090) { "Unsupported auto-download limit" }
    }

    /**
     * enabled is a master switch: when false, every kind is refused whatever its own flag.
     */
    fun allows(kind: AutoMediaKind090): Boolean = enabled && when (kind) {
        AutoMediaKind090.PHOTO -> photos
        AutoMediaKind090.VOICE -> voice
        AutoMediaKind090.VIDEO -> videos
        AutoMediaKind090.FILE -> files
    }

    fun withMedia(kind: AutoMediaKind090, allowed: Boolean) = when (kind) {
        AutoMediaKind090.PHOTO -> copy(photos = allowed)
        AutoMediaKind090.VOICE -> copy(voice = allowed)
        AutoMediaKind090.VIDEO -> copy(videos = allowed)
        AutoMediaKind090.FILE -> copy(files = allowed)
    }
}
