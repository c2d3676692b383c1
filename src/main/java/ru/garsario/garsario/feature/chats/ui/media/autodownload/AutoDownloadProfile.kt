/*
 * Sets auto-download rules for one network: a master switch, four per-kind flags, and a size limit
 * restricted to AUTO_DOWNLOAD_LIMITS_MIB. allows and withMedia each map every AutoMediaKind to its
 * own flag.
 */
package ru.garsario.garsario.feature.chats.ui.media.autodownload

import kotlinx.serialization.Serializable

@Serializable
data class AutoDownloadProfile(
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
        require(limitMiB in AUTO_DOWNLOAD_LIMITS_MIB) { "Unsupported auto-download limit" }
    }

    /**
     * enabled is a master switch: when false, every kind is refused whatever its own flag.
     */
    fun allows(kind: AutoMediaKind): Boolean = enabled && when (kind) {
        AutoMediaKind.PHOTO -> photos
        AutoMediaKind.VOICE -> voice
        AutoMediaKind.VIDEO -> videos
        AutoMediaKind.FILE -> files
    }

    /**
     * Returns a copy with the limit unchanged, so the copy's init check passes whenever the
     * original's did.
     */
    fun withMedia(kind: AutoMediaKind, allowed: Boolean) = when (kind) {
        AutoMediaKind.PHOTO -> copy(photos = allowed)
        AutoMediaKind.VOICE -> copy(voice = allowed)
        AutoMediaKind.VIDEO -> copy(videos = allowed)
        AutoMediaKind.FILE -> copy(files = allowed)
    }
}
