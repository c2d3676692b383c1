/*
 * Derives per-user avatar colors. avatarColor hashes an accepted user id with SHA-256 and maps the
 * first three digest bytes to RGB. It then picks black or white text by WCAG relative luminance
 * built from channelLuminance. avatarPlaceholder prefers that hashed color and otherwise uses a
 * given or fallback background, with a foreground from readableOn. The same id always yields the
 * same colors.
 */
package ru.garsario.garsario.ui.avatar

import androidx.compose.ui.graphics.Color
import java.security.MessageDigest
import kotlin.math.pow
import ru.garsario.garsario.core.theme.readableOn

fun avatarColor(
    userId: String?,
    reason: AvatarNonUserReason? = AvatarNonUserReason.UnknownIdentity,
): AvatarColors? {
    // Non-user or blank/system ids get no hashed color; callers fall back.
    val id = avatarUserId(userId, reason) ?: return null
    val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
    // Each byte becomes 64 + b*160/256, keeping every channel in 64..223. For example, 0xFF gives
    // 64 + 40800/256 = 64 + 159 = 223, and 0x00 gives 64.
    val rgb = (0..2).map { i ->
        64 + digest[i].toInt().and(0xFF) * 160 / 256
    }
    // Relative luminance weights the linearized red, green and blue with 0.2126, 0.7152 and
    // 0.0722.
    val luminance = 0.2126 * channelLuminance(rgb[0]) +
        0.7152 * channelLuminance(rgb[1]) +
        0.0722 * channelLuminance(rgb[2])
    // WCAG contrast ratios of black (luminance 0) and white (luminance 1) against the background;
    // a tie picks black.
    val blackContrast = (luminance + 0.05) / 0.05
    val whiteContrast = 1.05 / (luminance + 0.05)
    return AvatarColors(
        background = Color(rgb[0], rgb[1], rgb[2]),
        foreground = if (blackContrast >= whiteContrast) Color.Black else Color.White,
    )
}

fun avatarPlaceholder(
    userId: String?,
    reason: AvatarNonUserReason? = AvatarNonUserReason.UnknownIdentity,
    background: Color? = null,
    fallbackBackground: Color,
    fallbackForeground: Color,
    hasIcon: Boolean = false,
): AvatarColors {
    // A hashed color applies only with no explicit background and no icon; a null result falls
    // through to the fallback.
    if (background == null && !hasIcon) {
        avatarColor(userId, reason)?.let { return it }
    }
    // An explicit background wins over the fallback, even when hasIcon is set.
    val resolvedBackground = background ?: fallbackBackground
    return AvatarColors(
        background = resolvedBackground,
        foreground = readableOn(resolvedBackground, fallbackForeground),
    )
}

// sRGB channel (0..255) to linear light.
private fun channelLuminance(value: Int): Double {
    val channel = value / 255.0
    return if (channel <= 0.04045) {
        channel / 12.92
    } else {
        ((channel + 0.055) / 1.055).pow(2.4)
    }
}
