/*
 * Shows a confirmation dialog for sending one local GIF or sticker, preparing it off the main
 * thread and previewing the result. Preparation runs on IO with a callback that stops it on
 * cancellation or a failed session check, and its result is then published into prepared. The temp
 * file belongs to whichever holder has it at each step and is deleted on every path that does not
 * reach onSend. A separate effect closes the dialog whenever the session check fails, and Send
 * hands the attachment to onSend inside a session mutation before closing.
 */
package ru.garsario.garsario.feature.chats.ui.media.animation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia
import ru.garsario.garsario.feature.chats.ui.media.prep.MediaPrepFiles
import ru.garsario.garsario.ui.motion.TextButton

/**
 * enabled is read at click time through enabledState, so a change made after the button was drawn
 * is still honoured.
 */
@Composable
fun LocalChatMediaDialog(
    file: File,
    sticker: Boolean,
    session: AccountEnd,
    enabled: Boolean,
    onClose: () -> Unit,
    onSend: (List<OutgoingMedia>) -> Unit
) {
    val auth = rememberChatMedia().authRepository()
    val authState by auth.state.collectAsStateWithLifecycle()
    LaunchedEffect(authState, session) {
        // Any failure of the session check closes the dialog; it reruns whenever auth state or
        // session changes.
        if (runCatching { auth.checkProfileSession(session) }.isFailure) onClose()
    }
    // These three are keyed by file, so picking another file starts over with no result, no
    // failure and nothing handed off.
    var prepared by remember(file) { mutableStateOf<PreparedLocalChatMedia?>(null) }
    var failed by remember(file) { mutableStateOf(false) }
    var handedOff by remember(file) { mutableStateOf(false) }
    val enabledState = rememberUpdatedState(enabled)
    // Keyed by file and sticker, so changing either cancels a running preparation.
    LaunchedEffect(file, sticker) {
        var currentResult: PreparedLocalChatMedia? = null
        try {
            // A failed session check here, before any IO, ends in the generic catch below and
            // shows the failure text.
            auth.checkProfileSession(session)
            withContext(Dispatchers.IO) {
                // The IO context is captured so the per-step callback can stop preparation once
                // this effect is cancelled, and recheck the session between steps.
                val ioContext = currentCoroutineContext()
                currentResult = prepareLocalChatMedia(file, sticker, MediaPrepFiles()) {
                    ioContext.ensureActive()
                    auth.checkProfileSession(session)
                }
            }
            // The session is checked again after the IO work, so a result is never published for a
            // session that ended meanwhile.
            auth.checkProfileSession(session)
            prepared = currentResult
            // Clearing the local reference hands ownership to `prepared`, so the catch blocks
            // below never delete a file the dialog now shows and disposal will remove.
            currentResult = null
        } catch (cancellation: CancellationException) {
            // A partly published result is deleted before cancellation propagates; cancellation is
            // rethrown, not reported as a failure.
            currentResult?.file?.delete(); throw cancellation
        } catch (_: Exception) {
            // Any ordinary exception, including a limit or format rejection, switches the text
            // from the checking message to the failure message.
            failed = true; currentResult?.file?.delete()
        } catch (error: Throwable) {
            // Throwables that are not Exceptions still delete the temp file but keep propagating.
            currentResult?.file?.delete(); throw error
        }
    }
    // The prepared file is removed unless it was handed off to onSend.
    DisposableEffect(file) { onDispose { if (!handedOff) prepared?.file?.delete() } }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                enabled = enabled && prepared != null,
                onClick = {
                    if (!handedOff) prepared?.also { media ->
                        if (enabledState.value && auth.mutateProfileSession(session) {
                                // handedOff is set only inside the mutation block, after onSend,
                                // so if the mutation does not run the block, the temp file stays
                                // owned by the dialog and is deleted on dispose.
                                onSend(listOf(OutgoingMedia(listOf(media.attachment)))); handedOff = true
                            })
                            // The dialog closes only when `mutateProfileSession` returns true.
                            onClose()
                    }
                }
            ) { Text("Отправить") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Отмена") } },
        title = { Text(if (sticker) "Локальный стикер" else "Локальный GIF") },
        text = {
            Column {
                Text(
                    if (sticker) "PNG до 512 × 512 с сохранением прозрачности"
                    else "GIF до 8 МБ, 120 кадров и 30 секунд; исходная анимация сохраняется"
                )
                Spacer(Modifier.height(8.dp))
                prepared?.also { ChatAnimatedAttachment(it.attachment) }
                    ?: Text(if (failed) "Файл повреждён, не подходит по формату или превышает предел" else "Проверяем файл…")
            }
        }
    )
}
