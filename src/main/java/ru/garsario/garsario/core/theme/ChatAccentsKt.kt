@file:JvmName("ChatAccentsKt")

package ru.garsario.garsario.core.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import kotlin.math.abs
import kotlin.math.max

fun AppPalette.chatAccents(): ChatAccents {
    val (h, s0, _) = primary.toHsl()
    // A near-grey primary (saturation below 0.12) falls back to hue 195; saturation is raised to
    // at least 0.72.
    val accent = fromHsl(if (s0 < 0.12f) 195f else h, max(s0, 0.72f), if (isDark) 0.62f else 0.43f)
    val unread = accessibleTone(this.unread ?: accent, background, minRatio = 4.5)
    val onUnread = readableOn(unread, Color.White)
    val avatar = avatarBackground
        ?: lerp(surface, accent, if (isDark) 0.32f else 0.20f)
    // The avatar fill itself is not contrast-checked; onAvatar is adjusted against it instead.
    val onAvatar = accessibleTone(avatarForeground ?: accent, avatar, minRatio = 4.5)
    // Pinned needs only 3:1 against background, while unread needs 4.5:1.
    val pinned = accessibleTone(this.pinned ?: accent, background, minRatio = 3.0)
    return ChatAccents(unread, onUnread, pinned, avatar, onAvatar)
}

/** Яркий синий read-receipt tick: оттенок зажат в 195..215, насыщенность не ниже 0.85,
 *  светлота 64%/45% (dark/light). Если контраст к `background` ниже 3:1, светлота
 *  сдвигается к чёрному или к белому (берётся вариант, ближайший к исходной светлоте),
 *  а если ни один не проходит — используется [readableOn].
 */
fun vividReadTick(color: Color?, dark: Boolean, background: Color): Color {
    val (h, s0, _) = (color ?: Color(0xFF53BDEB)).toHsl()
    val h2 = h.coerceIn(195f, 215f)
    val s = max(s0, 0.85f)
    val l = if (dark) 0.64f else 0.45f
    val blue = fromHsl(h2, s, l)
    if (contrastRatio(blue, background) >= 3.0) return blue
    val candidates = listOfNotNull(
        vividReadTickCandidate(h2, s, blue, background, 0f),
        vividReadTickCandidate(h2, s, blue, background, 1f),
    )
    val targetL = blue.toHsl()[2]
    // Prefer the candidate whose lightness is closest to the original; if there is none,
    // readableOn decides.
    return candidates.minByOrNull { abs(it.toHsl()[2] - targetL) }
        ?: readableOn(background, blue, minRatio = 3.0)
}

/** Бинарным поиском сдвигает светлоту `blue` к [lightness] до минимально достаточного контраста. */
private fun vividReadTickCandidate(h: Float, s: Float, blue: Color, background: Color, lightness: Float): Color? {
    val extreme = fromHsl(h, s, lightness)
    // The target is 3.05 rather than 3.0, leaving headroom above the 3:1 minimum.
    if (contrastRatio(extreme, background) < 3.05) return null
    val base = blue.toHsl()
    var lo = 0f
    var hi = 1f
    // hi stays on the passing side, starting at the extreme checked above, so the result is taken
    // from hi.
    repeat(24) {
        val mid = (lo + hi) / 2f
        val l = base[2] + (lightness - base[2]) * mid
        val candidate = fromHsl(base[0], base[1], l)
        if (contrastRatio(candidate, background) >= 3.05) hi = mid else lo = mid
    }
    return fromHsl(base[0], base[1], base[2] + (lightness - base[2]) * hi)
}
