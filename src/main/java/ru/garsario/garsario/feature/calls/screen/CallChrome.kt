package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.graphics.Color
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.theme.accessibleTone

/**
 * Чистые функции UI-слоя экрана звонка.
 */

const val CHROME_HINT_TIMES = 2

/** Время простоя до скрытия контролов, мс. */
const val CHROME_HIDE_MS = 4000L

/** Могут ли контролы сейчас авто-скрываться. */
fun chromeCanHide(i: ChromeInputs): Boolean {
    if (i.direct && !i.video) return false
    if (!i.answered) return false
    if (i.overlayOpen || i.banner || i.held || i.waiting || i.talkBack) return false
    return true
}

/** Стабильный цвет имени для [userId]: хэш FNV-1a по модулю размера палитры. */
fun nameColor(userId: String): Color {
    var h = -0x7ee3623b // 0x811c9dc5 как знаковый Int
    // Int multiplication wraps on overflow, which FNV-1a relies on; each UTF-16 char code is mixed
    // in, not bytes.
    for (c in userId) h = (h xor c.code) * 0x01000193
    // floorMod keeps the index in 0 until size even for a negative hash: with 8 colours
    // floorMod(-3, 8) = 5, where % would give -3.
    val idx = Math.floorMod(h, NAME_PALETTE.size)
    return NAME_PALETTE[idx]
}

/** Палитра цветов имён участников, осветлённая для контраста с фоном тайла. */
val NAME_PALETTE: List<Color> = listOf(
    Color(0xFFFFA36B), Color(0xFF7CC8FF), Color(0xFFB9A4FF), Color(0xFF8BE0A4),
    Color(0xFFFF8FB1), Color(0xFFFFD166), Color(0xFF6FE0D6), Color(0xFFD7B98E),
).map { accessibleTone(it, CallColors.tile) }

/** Минимальная высота тайла. */
const val MIN_TILE_H = 110f

/** Число колонок сетки по числу тайлов. */
fun gridColumns(count: Int): Int = when {
    count <= 2 -> 1
    count <= 6 -> 2
    else -> 3
}

/** Высота сетки: внешние отступы 16, строки тайлов и промежутки по 8 между ними. */
fun gridHeight(rows: Int, tileH: Float): Float =
    16f + rows * tileH + kotlin.math.max(0, rows - 1) * 8f

/** Показывает ли хоть один тайл видео. */
fun hasAnyVideo(tiles: List<CallTile>): Boolean = tiles.any { it.showsVideo }

/** Личный звонок с не более чем одним собеседником (вместе с приглашёнными). */
fun isDirectView(call: CallEngineState, routeDirect: Boolean): Boolean {
    if (call.conference) return false
    // While the call is active the engine's direct flag wins; before that the route's flag
    // decides.
    val direct = if (call.active) call.direct else routeDirect
    // Invited users count too, so one peer plus one pending invitee is not a direct view.
    return direct && call.peers.size + call.invited.size <= 1
}

/** Пользователь для аватара плавающего окна: собеседник в личном звонке, иначе null. */
fun floatingCallAvatarUserId(call: CallEngineState): String? {
    return if (call.direct && !call.conference) call.peers.firstOrNull()?.userId else null
}

fun canModerateParticipant(call: CallEngineState, userId: String): Boolean =
    call.active &&
        call.conference &&
        call.conferenceControls &&
        call.canModerate &&
        call.serverAcked &&
        call.signalingAlive &&
        !call.activeCallId.isNullOrBlank() &&
        call.peers.any { it.userId == userId }

/**
 * Unknown reason codes fall back to a generic retry message; protected_target and forbidden share
 * one text.
 */
fun moderationMessage(reason: String): String = when (reason) {
    "not_present" -> "Участник уже вышел из звонка"
    "not_conference" -> "Действие доступно в конференции"
    "protected_target" -> "Нет права управлять этим участником"
    "stale_session" -> "Сеанс звонка изменился"
    "forbidden" -> "Нет права управлять этим участником"
    "unsupported_target" -> "Участнику нужно обновить приложение"
    else -> "Не удалось выполнить действие. Попробуйте ещё раз"
}
