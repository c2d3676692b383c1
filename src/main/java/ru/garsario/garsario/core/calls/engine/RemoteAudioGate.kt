package ru.garsario.garsario.core.calls.engine

import java.util.IdentityHashMap

/**
 * Гейт удалённых аудиодорожек.
 *
 * Пока [allow] запрещает звук, все дорожки выключены; при разрешении каждая
 * возвращается к своему исходному состоянию. [enabled]/[setEnabled]/[setVolume] —
 * примитивы платформы для самой дорожки.
 */
class RemoteAudioGate<T : Any>(
    private val enabled: (T) -> Boolean,
    private val setEnabled: (T, Boolean) -> Unit,
    private val setVolume: (T, Float) -> Unit = { _, _ -> },
) {
    private val tracks = IdentityHashMap<T, Boolean>() // value = enabled, записанное ДО приглушения
    private var allowed = true
    private var volume = 1f

    /** Принимает [track] под действующий гейт и выставляет ему текущий гейн [volume]. */
    @Synchronized fun add(track: T) {
        if (track in tracks) return
        tracks[track] = enabled(track)
        setVolume(track, volume)
        // The track's own state is recorded before muting, so a later allow restores it.
        if (!allowed) setEnabled(track, false)
    }

    /** Усиление удалённой речи (1.0 — как у источника), от 0 до 2; иные значения игнорируются. */
    @Synchronized fun volume(v: Float) {
        // NaN, infinities and values outside 0..2 are dropped, keeping the previous gain.
        if (!v.isFinite() || v !in 0f..2f) return
        if (volume == v) return
        volume = v
        tracks.keys.forEach { setVolume(it, v) }
    }

    /** Разрешает или приглушает все дорожки; при запрете сперва запоминает их состояние. */
    @Synchronized fun allow(value: Boolean) {
        if (allowed == value) return
        // States are re-read just before muting, so changes made while allowed are the ones
        // restored.
        if (!value) tracks.keys.forEach { tracks[it] = enabled(it) }
        allowed = value
        // Muting turns every track off; allowing restores each recorded state.
        for ((t, original) in tracks) setEnabled(t, value && original)
    }

    /** Забывает все дорожки. */
    @Synchronized fun clear() = tracks.clear()
}
