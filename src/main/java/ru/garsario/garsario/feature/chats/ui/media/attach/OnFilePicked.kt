/*
 * Takes a file the user picked, rejects it with a dialog if it is too big, copies it to a temp
 * file on the IO dispatcher, keeps the copy as a File attachment and emits a Ready event. The
 * optional stillAuthorized callback is checked before starting, after the copy and after keep; if
 * it returns false, the copy is deleted and nothing is emitted. When disposable is true, the
 * picked source is deleted in every outcome.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.MediaTexts
import ru.garsario.garsario.feature.chats.ui.media.prep.MediaPrepFiles

internal suspend fun AttachViewModel.pickFile(
    stillAuthorized: (() -> Boolean)?,
    picked: File,
    disposable: Boolean,
) {
    try {
        // A null callback skips the check; only an explicit false stops the work.
        if (stillAuthorized?.invoke() == false) return
        val info = files.info(picked)
        val size = info.size
        // 23 MiB upper limit for a picked file
        if (size != null && size > 24117248L) _dialog.value = AttachDialog.FileTooBig(size)
        else {
            val name = MediaRules.fileName(info.name, info.mime, System.currentTimeMillis())
            val copy = try {
                // The copy can still fail with TooBigException, for example when info.size was
                // null, and that case shows the same dialog.
                withContext(Dispatchers.IO) { copyPickedToTemp(picked, name) }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not swallowed by the generic Exception branch
                // below.
                throw e
            } catch (e: MediaPrepFiles.TooBigException) {
                _dialog.value = AttachDialog.FileTooBig(e.bytes)
                return
            } catch (_: Exception) {
                snack(MediaTexts.error("не удалось прочитать файл"))
                return
            }
            // Checked again because the copy suspended and authorization may have been lost
            // meanwhile.
            if (stillAuthorized?.invoke() == false) copy.delete()
            else {
                val attachment = keep(copy, name, MediaRules.Kind.File, info.mime)
                if (stillAuthorized?.invoke() == false) copy.delete()
                else emit(AttachEvent.Ready(listOf(attachment), stillAuthorized))
            }
        }
    } finally {
        // NonCancellable lets this cleanup finish even when the coroutine was cancelled.
        if (disposable) withContext(NonCancellable + Dispatchers.IO) { deletePicked(picked) }
    }
}
