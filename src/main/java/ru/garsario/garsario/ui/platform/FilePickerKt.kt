@file:JvmName("FilePickerKt")

package ru.garsario.garsario.ui.platform

import javax.swing.SwingUtilities

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Запускает [block] на Swing-потоке и ждёт его результата. При отмене корутины
 * [onCancel] вызывается на Swing-потоке (например, чтобы закрыть открытый диалог).
 */
suspend fun <T> deferredModalOnEdt(onCancel: () -> Unit = {}, block: () -> T): T =
    suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { SwingUtilities.invokeLater { onCancel() } }
        SwingUtilities.invokeLater {
            // Skipped once cancelled; runCatching carries a thrown exception to the caller as a
            // failure.
            if (cont.isActive) cont.resumeWith(runCatching(block))
        }
    }
