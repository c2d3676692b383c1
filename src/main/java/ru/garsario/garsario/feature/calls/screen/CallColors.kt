package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.graphics.Color
import ru.garsario.garsario.core.theme.accessibleTone

/**
 * Цвета экрана звонка, не зависящие от темы пользователя.
 */
object CallColors {
    /**
     * Literals are 0xAARRGGBB: the top byte is alpha, so 0xF2 in the banners is about 95% opaque
     * and 0xCC in mutedBadge about 80%.
     */
    val background = Color(0xFF15131C)
    val tile = Color(0xFF262330)
    val textSecondary = Color.White.copy(alpha = 0.7f)
    val errorText = Color(0xFFFFB4A4)
    val speaking = Color(0xFF5BD675)
    /**
     * Evaluated once, when CallColors is first accessed.
     */
    val avatar = accessibleTone(Color(0xFF9F8FD6), Color.White) // осветлено для контраста с белым
    val pendingAvatar = Color(0xFF6D6386)
    /**
     * Uses the raw base colour that avatar passes through accessibleTone.
     */
    val halo = Color(0xFF9F8FD6)
    val pendingProblem = Color(0xFFE5934B)
    val mutedBadge = Color(0xCCD03A3A)
    val labelScrim = Color(0x8A000000)
    val bannerAlarm = Color(0xF2B3261E)
    val bannerOk = Color(0xF21E6B34)
    val banner = Color(0xF28A5A00)
    val waitingCard = Color(0xF22A2740)
    val waitingIcon = Color(0xFF5BD675)
    val answer = accessibleTone(Color(0xFF2E8B4A), Color.White) // осветлено для контраста с белым
    val decline = Color(0xFFB3261E)
    val controlOff = Color(0xC2383840)
    val panel = Color(0xFF2A2831)
    val panelOverVideo = Color(0xB32A2831)
    val headerButton = Color(0xC2383840)
    val headerShade = Color(0xB3000000)
    val holdBanner = Color(0xF23A2A12)
    val holdBannerBorder = Color(0xFF8A6A2E)
    val holdText = Color(0xFFFFD58A)
    val sheet = Color(0xFF221F2B)
    val quietLine = Color(0x73FFFFFF)
    val controlOn = Color.White
    val controlIconOnWhite = Color(0xDD000000)
    val bluetooth = Color(0xFF448AFF)
    val hangUp = Color(0xFFF44336)
    val returnButton = Color(0xFF1F8A4C)
    val returnButtonHold = Color(0xFFC25E0C)
}
