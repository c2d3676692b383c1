package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.graphics.vector.ImageVector

/** Что показывать поверх плиток. [text] — готовое сообщение, [icon] — значок баннера,
 * [alarm] — тревожный баннер, для всех видов, кроме [NetBannerKind.Restored]. */
data class NetBanner(val kind: NetBannerKind, val icon: ImageVector, val text: String) {
    /**
     * Restored is the only non-alarm kind; any kind added later counts as alarm.
     */
    val alarm: Boolean get() = kind != NetBannerKind.Restored
}
