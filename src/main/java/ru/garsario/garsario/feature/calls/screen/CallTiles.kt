package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.core.util.DartCompat
import ru.garsario.garsario.feature.calls.screen.link.firstGrapheme

/** Id локальной плитки. */
const val LOCAL_TILE_ID = "local"

/** Максимум участников в комнате звонка. */
const val CALL_ROOM_MAX = 6

/**
 * Плитки экрана звонка: сначала своя, затем по одной на каждого участника комнаты,
 * затем по одной на каждого приглашённого, который ещё не в комнате.
 */
fun callTiles(s: CallEngineState, myAvatarUrl: String? = null, myUserId: String? = null): List<CallTile> {
    val tiles = ArrayList<CallTile>(1 + s.peers.size + s.invited.size)
    // Своё видео зеркалим, кроме демонстрации экрана.
    tiles.add(
        CallTile(
            id = LOCAL_TILE_ID, name = "Вы",
            track = if (s.hasLocalVideo) s.localVideoTrack else null,
            mirror = !s.screenSharing,
            muted = s.muted, speaking = s.localSpeaking, videoOff = s.cameraOff,
            avatarUrl = myAvatarUrl,
            // Свой уровень показываем только пока говоришь без mute.
            level = if (s.localSpeaking && !s.muted) s.localLevel else 0f,
            userId = myUserId
        )
    )
    // Дедуп по id: не больше одной плитки на участника.
    val seen = HashSet<String?>()
    // Seeding with the local id drops any peer or invitee whose id equals it, so only the own tile
    // is local.
    seen.add(LOCAL_TILE_ID)
    for (p in s.peers) {
        if (!seen.add(p.userId)) continue
        tiles.add(
            CallTile(
                id = p.userId, name = p.name ?: "Участник",
                track = p.videoTrack,
                muted = p.remoteMuted,
                // На холде участник не считается говорящим.
                speaking = p.speaking && !p.remoteHold,
                // На удалённом холде вместо видео — заглушка.
                videoOff = p.remoteCameraOff || p.remoteHold,
                avatarUrl = p.avatarUrl,
                // Уровень — только у говорящего не на холде и без mute.
                level = if (p.speaking && !p.remoteHold && !p.remoteMuted) p.level else 0f,
                userId = p.userId
            )
        )
    }
    // Приглашённые, ещё не вошедшие, — плитка без видео со статусом приглашения.
    for (p in s.invited) {
        // An invitee who is already a peer gets no second tile.
        if (seen.add(p.id)) tiles.add(CallTile(
            id = p.id, name = p.name, videoOff = true, pending = p,
            avatarUrl = p.avatarUrl, userId = p.id,
        ))
    }
    return tiles
}

/** Сколько ещё участников можно пригласить; одно место занимает своя плитка. */
fun freeSlots(s: CallEngineState): Int = CALL_ROOM_MAX - s.peers.size - 1

/** Заглавная первая графема имени или «?» для пустого имени. */
fun tileLetter(name: String): String {
    val ch = firstGrapheme(DartCompat.trim(name))
    return if (ch.isEmpty()) "?" else ch.uppercase()
}

/* ==================== Раскладка ==================== */

/** Отступ и зазор сетки, dp. */
const val GRID_PADDING = 8f
const val GRID_GAP = 8f

/** Размер миниатюры в стрипе, dp. */
const val MINI_W = 104f
const val MINI_H = 148f

/** Максимум миниатюр, между которыми делится высота стрипа. */
const val MINI_MAX = 4

/**
 * Раскладка сетки: колонки, ряды и размер плитки для области [width]×[height].
 */
fun gridLayout(
    count: Int,
    width: Float,
    height: Float,
): GridLayout {
    // A count of zero still lays out one cell, so columns and rows are never zero.
    val n = maxOf(count, 1)
    val c = gridColumns(n)
    // Ceiling division: 5 tiles in 2 columns give 3 rows.
    val rows = (n + c - 1) / c
    val tileW = maxOf(0f, (width - 2 * GRID_PADDING - GRID_GAP * (c - 1)) / c)
    // Example: height 300 with 3 rows gives (300 - 16 - 16) / 3 ≈ 89.3, so tileH is raised to 110
    // and the grid scrolls.
    val fit = (height - 2 * GRID_PADDING - GRID_GAP * (rows - 1)) / rows
    // Плитка не ниже 110 (в пределах доступной высоты); не влезающая сетка прокручивается.
    val tileH = maxOf(fit, minOf(110f, maxOf(0f, height - 2 * GRID_PADDING)))
    // The half-dp margin keeps float rounding from turning on scrolling.
    val scroll = gridHeight(rows, tileH) > height + 0.5f
    return GridLayout(c, rows, tileW, maxOf(0f, tileH), scroll)
}

/**
 * Раскладка стрипа миниатюр: высота стадии делится поровну между не более чем [MINI_MAX]
 * плитками, высота плитки не больше [MINI_H], ширина — в пропорции [MINI_W]:[MINI_H].
 */
fun focusLayout(others: Int, stageHeight: Float): FocusLayout {
    // Negative counts become 0, and at most MINI_MAX tiles share the stage.
    val shown = minOf(maxOf(others, 0), MINI_MAX)
    if (shown == 0) return FocusLayout(0, 0f, 0f)
    // Example: stage 600 with 4 tiles gives (600 - 12) / 4 - 8 = 139 high and 139 × 104 / 148 ≈
    // 97.7 wide.
    val raw = (stageHeight - 12f) / shown - GRID_GAP
    val h = maxOf(0f, minOf(MINI_H, raw))
    return FocusLayout(shown, h * MINI_W / MINI_H, h)
}
