package ru.garsario.garsario.feature.chats.ui.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState
import ru.garsario.garsario.feature.chats.ui.media.voice.VoiceRecorderController

/**
 * Состояние записи голосового сообщения для UI: флаги записи и паузы, таймер
 * и живая волна. Пауза и отмена передаются контроллеру записи.
 */
class VoiceRecorderState {
    /**
     * Stays null until something in the module attaches a recorder; while null, togglePause and
     * cancel do nothing.
     */
    internal var controller: VoiceRecorderController? = null
    internal val snack = MediaSnackState()

    /** true, если микрофон сейчас пишет. */
    var recording: Boolean by mutableStateOf(false)
        /**
         * Only code in this module writes these fields; the UI just reads them as Compose state.
         */
        internal set

    /** Прошедшее время записи в миллисекундах — для таймера в панели записи. */
    var elapsedMs: Long by mutableLongStateOf(0L)
        internal set

    /** true, если микрофон на паузе. */
    var paused: Boolean by mutableStateOf(false)
        internal set

    /** Живые амплитуды последних пиков — для движущихся полос панели записи. */
    var liveWaveform: List<Double> by mutableStateOf(emptyList())
        internal set

    /** Переключить паузу/возобновление. */
    fun togglePause() {
        // This does not flip paused itself; the flag changes only when module code sets it.
        controller?.togglePause()
    }

    /** Отменить запись. */
    fun cancel() {
        controller?.cancel()
    }
}
