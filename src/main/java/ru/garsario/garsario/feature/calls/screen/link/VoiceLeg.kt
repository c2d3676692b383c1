package ru.garsario.garsario.feature.calls.screen.link

import ru.garsario.garsario.core.calls.engine.VoicePath
import ru.garsario.garsario.core.util.RuFormats

/** Голосовое звено: оценка, путь голоса, пометка и замеры потерь и RTT. */
data class VoiceLeg(
    val name: String,
    val grade: LinkGrade,
    val path: VoicePath,
    val note: String,
    val silent: Boolean,
    val loss: Double? = null,
    val rttMs: Double? = null,
) {
    val pathText: String
        get() = when (path) {
            VoicePath.Direct -> "Голос идёт напрямую"
            VoicePath.Relay -> "Голос идёт через промежуточный сервер"
            VoicePath.Unknown -> "Путь голоса пока неизвестен"
        }

    /** Замеры RTT и потерь текстом. */
    val numbers: String get() = RuFormats.callLinkNumbers(rttMs, loss)
}
