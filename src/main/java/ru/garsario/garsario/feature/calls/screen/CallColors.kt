package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.graphics.Color
import ru.garsario.garsario.core.theme.accessibleTone

/**
 * Цвета экрана звонка, не зависящие от темы пользователя.
 */
object CallColors {
    /**
     * Literals are 0xAARRGGBB: the top byte is alpha, so 0xF2 in the banners is about 95% opaque
     * and 0xCC in MutedBadge about 80%.
     */
    val Background = Color(0xFF15131C)
    val Tile = Color(0xFF262330)
    val TextSecondary = Color.White.copy(alpha = 0.7f)
    val ErrorText = Color(0xFFFFB4A4)
    val Speaking = Color(0xFF5BD675)
    /**
     * Evaluated once, when CallColors is first accessed.
     */
    val Avatar = accessibleTone(Color(0xFF9F8FD6), Color.White) // осветлено для контраста с белым
    val PendingAvatar = Color(0xFF6D6386)
    /**
     * Uses the raw base colour that Avatar passes through accessibleTone.
     */
    val Halo = Color(0xFF9F8FD6)
    val PendingProblem = Color(0xFFE5934B)
    val MutedBadge = Color(0xCCD03A3A)
    val LabelScrim = Color(0x8A000000)
    val BannerAlarm = Color(0xF2B3261E)
    val BannerOk = Color(0xF21E6B34)
    val WaitingCard = Color(0xF22A2740)
    val WaitingIcon = Color(0xFF5BD675)
    val Answer = accessibleTone(Color(0xFF2E8B4A), Color.White) // осветлено для контраста с белым
    val Decline = Color(0xFFB3261E)
    val ControlOff = Color(0xC2383840)
    val Panel = Color(0xFF2A2831)
    val PanelOverVideo = Color(0xB32A2831)
    val HeaderButton = Color(0xC2383840)
    val HeaderShade = Color(0xB3000000)
    val HoldBanner = Color(0xF23A2A12)
    val HoldBannerBorder = Color(0xFF8A6A2E)
    val HoldText = Color(0xFFFFD58A)
    val Sheet = Color(0xFF221F2B)
    val QuietLine = Color(0x73FFFFFF)
    val ControlOn = Color.White
    val ControlIconOnWhite = Color(0xDD000000)
    val Bluetooth = Color(0xFF448AFF)
    val HangUp = Color(0xFFF44336)
    val ReturnButton = Color(0xFF1F8A4C)
    val ReturnButtonHold = Color(0xFFC25E0C)
}
