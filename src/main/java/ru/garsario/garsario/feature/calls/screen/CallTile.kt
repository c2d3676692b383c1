package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.engine.InvitedPeer
import ru.garsario.garsario.core.calls.engine.RtcVideo

/**
 * Данные одной плитки экрана звонка: своя, удалённого участника или приглашённого.
 */
data class CallTile(
    val id: String,
    val name: String,
    val track: RtcVideo? = null,
    val mirror: Boolean = false,
    val muted: Boolean = false,
    val speaking: Boolean = false,
    val videoOff: Boolean = false,
    /** Приглашённый, ещё не вошедший в комнату; null у локальной и удалённых плиток. */
    val pending: InvitedPeer? = null,
    /** Url аватара участника, если известен. */
    val avatarUrl: String? = null,
    /** Уровень голоса для кольца говорящего; 0, если участник не говорит. */
    val level: Float = 0f,
    /** userId владельца плитки; у локальной может быть null. */
    val userId: String? = null
) {
    val isLocal: Boolean get() = id == LOCAL_TILE_ID
    /** Видео рисуем, только если камера включена и трек есть. */
    val showsVideo: Boolean get() = !videoOff && track != null
    /**
     * True only while the invitation is outstanding: neither declined nor unanswered.
     */
    val pendingActive: Boolean get() = pending != null && !pending.declined && !pending.noAnswer
}
