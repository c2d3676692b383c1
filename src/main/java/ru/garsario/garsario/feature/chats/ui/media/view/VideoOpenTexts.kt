/*
 * Russian user-facing strings for the chat video viewer: loading, failure and external-player
 * messages, button labels and a keyboard hint.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

internal object VideoOpenTexts {
    const val LOADING = "Загружаем видео…"
    const val PREPARING = "Готовим видео для компьютера…"
    /**
     * Also acts as a state marker: loaded() clears requestError only when it equals this exact
     * text.
     */
    const val FAILED = "Не удалось загрузить видео. Проверьте интернет и попробуйте ещё раз."
    const val CANT_PLAY = "Встроенный плеер не смог открыть видео. Попробуйте открыть его программой Windows."
    const val OPENED_IN_WINDOWS = "Видео открыто в программе Windows. Встроенное воспроизведение приостановлено."
    const val NO_PLAYER = "На компьютере нет программы, которая открывает видео."
    const val OPEN_IN_WINDOWS = "Открыть в программе Windows"
    const val MORE = "Ещё"
    const val KEYS = "Пробел — пауза, ← → — на 5 секунд, M — звук, Esc — закрыть"
}
