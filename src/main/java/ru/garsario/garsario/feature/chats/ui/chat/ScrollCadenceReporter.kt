package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

import ru.garsario.garsario.core.log.FrameCadence
import ru.garsario.garsario.core.log.Log

/** На каждую серию скролла измеряет плавность фреймов и пишет итог в лог (диагностика лагов). */
internal class ScrollCadenceReporter(
    private val sheet: MutableState<ChatSheet?>,
) {
    suspend fun report(scrolling: Boolean) {
        // False only marks the end of a series, which collectLatest has already cancelled.
        if (!scrolling) return
        // Любой скролл закрывает открытую шторку Actions/Pending/Moderation.
        when (sheet.value) {
            is ChatSheet.Actions, is ChatSheet.Pending, is ChatSheet.Moderation ->
                sheet.value = null
            else -> Unit
        }
        val cadence = FrameCadence()
        try {
            // Measures every frame until collectLatest cancels this coroutine when the scroll
            // state changes.
            while (true) withFrameNanos { cadence.frame(it) }
        } catch (cancelled: Throwable) {
            // Logs only on cancellation and rethrows so cancellation still propagates; a null
            // report logs nothing.
            cadence.report()
                ?.let { Log.i("UiPerformance", "chat-scroll $it") }
            throw cancelled
        }
    }
}
