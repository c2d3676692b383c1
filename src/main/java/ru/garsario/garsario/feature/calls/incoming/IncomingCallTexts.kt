/*
 * Keeps the Russian user-facing strings of the incoming-call screen as constants, plus a subtitle
 * picked by call type.
 */
package ru.garsario.garsario.feature.calls.incoming

/**
 * Пользовательские строки входящего звонка - на русском.
 */
object IncomingCallTexts {
    const val DEFAULT_CALLER = "Входящий звонок"
    const val ACCEPT = "Принять"
    const val DECLINE = "Отклонить"
    const val ACCEPT_VIDEO = "С видео"
    const val ACCEPT_AUDIO = "Без видео"

    /**
     * For audio calls the subtitle matches DEFAULT_CALLER word for word.
     */
    fun subtitle(video: Boolean): String = if (video) "Входящий видеозвонок" else "Входящий звонок"
}
