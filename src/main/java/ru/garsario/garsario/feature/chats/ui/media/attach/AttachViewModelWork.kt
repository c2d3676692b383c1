package ru.garsario.garsario.feature.chats.ui.media.attach

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import ru.garsario.garsario.feature.chats.ui.media.MediaTexts

/**
 * Любой отказ блока — это сообщение «не удалось», а не падение.
 * Счётчик занятости уменьшается в любом исходе.
 */
suspend fun AttachViewModel.runWork(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        // Cancellation is rethrown, not shown as an error.
        throw e
    } catch (_: Exception) {
        snack(MediaTexts.error("не удалось прочитать файл"))
    } finally {
        // Runs on every outcome, so the busy counter stays balanced.
        _busy.update { it - 1 }
    }
}
