/*
 * Maps each compression level to a MediaRules video quality and exposes that quality's short side.
 */
package ru.garsario.garsario.feature.statuses.media

import ru.garsario.garsario.feature.chats.ui.media.MediaRules

enum class CompressLevel(val quality: MediaRules.VideoQuality) {
    Medium(MediaRules.VideoQuality.Standard),
    Low(MediaRules.VideoQuality.Low);

    val shortSide: Int get() = quality.shortSide
}
