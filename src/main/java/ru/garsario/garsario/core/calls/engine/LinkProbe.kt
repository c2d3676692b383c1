package ru.garsario.garsario.core.calls.engine

/**
 * Снимок качества связи с собеседником.
 *  - [loss]          — потери пакетов; null — данных ещё нет.
 *  - [rttMs]         — время кругового пути; null — данных ещё нет.
 *  - [path]          — путь голоса.
 *  - [voiceArriving] — приходит ли голос сейчас; null — неизвестно.
 *  - [strained]      — признак перегруженного канала.
 */
data class LinkProbe(
    val loss: Double? = null,
    val rttMs: Double? = null,
    val path: VoicePath = VoicePath.Unknown,
    val voiceArriving: Boolean? = null,
    val strained: Boolean = false,
)
