/*
 * Displays an animated chat attachment in a 240dp-wide box and drives its decoding from Compose
 * state. State holders keyed by owner and URL are created here and passed to the loader, which
 * writes frames, the end-of-loop flag and the failure note back into them from its IO coroutine.
 * An epoch counter lets writes from a cancelled run be told apart from the current one. A shared
 * cache and a four-slot semaphore span all instances, and the cache is retained for the signed-in
 * owner while this composable stays in composition. Taps on the placeholder or the replay button
 * bump retryEpoch, which restarts the load.
 */
package ru.garsario.garsario.feature.chats.ui.media.animation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import java.util.concurrent.Semaphore
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Shows a GIF or sticker attachment, decoding it only while a user is signed in, the window is
 * focused and the box has a nonzero size in the window.
 */
@Composable
internal fun ChatAnimatedAttachment(
    att: Attachment,
    modifier: Modifier = Modifier,
    openRequest: Int = 0,
) {
    // media supplies the auth repository here and the player cache that the loader reads from.
    val media = rememberChatMedia()
    val authRepository = media.authRepository()
    val authState by authRepository.state.collectAsStateWithLifecycle()
    // A new session is captured on every auth state change, so the owner changes and all per-owner
    // state below starts fresh after a sign-in change.
    val session = remember(authState) { authRepository.captureProfileSession() }
    // owner pairs the user id with the session captured for it and is null when nobody is signed
    // in; it keys every per-owner state below and the shared cache.
    val owner = authState.user?.id?.let { it to session }
    val focused = LocalWindowInfo.current.isWindowFocused
    val motionEnabled = LocalUiMotionEnabled.current
    // visible is not keyed by owner or URL; the layout callback below sets it, and it starts
    // false, so nothing loads before the first layout pass.
    var visible by remember { mutableStateOf(false) }
    // Set by the placeholder tap; the loader goes to the network only when this flag is true or
    // openRequest is positive.
    val wantPosterAndFramesState = remember(owner, att.url) { mutableStateOf(false) }
    var wantPosterAndFrames by wantPosterAndFramesState
    var retryEpoch by remember(owner, att.url) { mutableIntStateOf(0) }
    // The raw MutableState holders here and below are handed to the loader, which updates them
    // from its own coroutine; keying them by owner and URL resets them when either changes.
    val renderedState = remember(owner, att.url) { mutableStateOf<ImageBitmap?>(null) }
    var rendered by renderedState
    // The default note is also the placeholder label shown before any load has run.
    val failedNoteState = remember(owner, att.url) { mutableStateOf("GIF / стикер") }
    var failedNote by failedNoteState
    val completedLoopState = remember(owner, att.url) { mutableStateOf(false) }
    var completedLoop by completedLoopState
    // Passed to the loader as generationState, alongside the run's own epoch as its ticket.
    val lifecycleEpochState = remember(owner, att.url) { mutableIntStateOf(0) }
    var lifecycleEpoch by lifecycleEpochState
    // Any key change cancels the running load and starts again, so losing focus or scrolling out
    // of view stops decoding.
    LaunchedEffect(owner, att.url, wantPosterAndFrames, retryEpoch, focused, visible, motionEnabled, openRequest) {
        // Each run takes a new epoch; frames, completion and errors from a superseded run are ignored.
        lifecycleEpoch++
        val runEpoch = lifecycleEpoch
        // Cleared before the early return, so nothing from an earlier owner, attachment or run
        // stays on screen while hidden.
        rendered = null
        completedLoop = false
        // For example, a signed-out user or an unfocused window leaves the box showing only the
        // placeholder button.
        if (owner == null || !focused || !visible) return@LaunchedEffect

        // Only a limited number of animations decode at once; the slot is held until this run ends.
        if (!chatAnimationSlots.tryAcquire()) {
            // With no free slot, the label invites a tap, which bumps retryEpoch and reruns this
            // effect.
            failedNote = "Показать GIF / стикер"
            return@LaunchedEffect
        }
        try {
            // A stale session throws here and ends in the failure note below, before the cache is
            // switched to this owner.
            authRepository.checkProfileSession(session)
            authRepository.mutateProfileSession(session) {
                // Activating a different owner drops every entry cached for the previous one.
                encodedChatAnimations.activate(owner)
            }
            withContext(Dispatchers.IO) {
                loadChatAnimatedAttachment(
                    attachment = att,
                    owner = owner,
                    openRequest = openRequest,
                    media = media,
                    downloadState = wantPosterAndFramesState,
                    authRepository = authRepository,
                    session = session,
                    noteState = failedNoteState,
                    motion = motionEnabled,
                    foreground = focused,
                    ticket = runEpoch,
                    generationState = lifecycleEpochState,
                    frameState = renderedState,
                    finishedState = completedLoopState,
                )
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation still finishes the coroutine; the generic catch below would
            // otherwise swallow it.
            throw cancelled
        } catch (_: Exception) {
            // The note is written only if no newer run has started, so a failure from a superseded
            // run cannot replace a newer label.
            if (lifecycleEpoch == runEpoch) failedNote = "GIF / стикер недоступен или превышает предел"
        } finally {
            // Reached only after a successful tryAcquire, so every taken slot is returned on
            // success, failure or cancellation.
            chatAnimationSlots.release()
        }
    }
    // Keyed by owner, so a sign-in change disposes the old hold and retains the new owner; with a
    // null owner retain does nothing.
    DisposableEffect(owner) {
        encodedChatAnimations.retain(owner)
        releaseAnimationOnDispose(owner)
    }
    // Clamped to 0.5..2; for example, 1000x100 gives 10, clamped to 2, so the box is 240dp by
    // 120dp. Missing or non-positive sizes give a square.
    val ratio = if (att.width != null && att.height != null && att.width > 0 && att.height > 0) {
        (att.width.toFloat() / att.height.toFloat()).coerceIn(0.5f, 2f)
    } else 1f
    // The width is fixed and the height comes from ratio, so the layout does not jump when frames
    // arrive.
    Box(
        modifier
            .width(240.dp)
            .aspectRatio(ratio)
            .onGloballyPositioned { coordinates ->
                val bounds = coordinates.boundsInWindow()
                // Zero-size bounds mean the box is clipped out of the window.
                visible = (bounds.right - bounds.left) > 0f && (bounds.bottom - bounds.top) > 0f
            }
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)),
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = rendered
        // A frame is drawn only while signed in; otherwise the placeholder button shows the note.
        if (owner != null && bitmap != null) {
            Image(
                bitmap,
                contentDescription = "GIF / стикер",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            if (completedLoop) {
                // Replay bumps retryEpoch, which reruns the effect, clears the frame and plays
                // again from the first frame.
                TextButton(
                    onClick = { retryEpoch++ },
                    modifier = Modifier.align(Alignment.BottomCenter),
                ) { Text("Показать ещё раз") }
            }
        } else {
            // Setting the flag allows the network download, and bumping retryEpoch forces a rerun
            // even when the flag was already true; the button is disabled while signed out.
            TextButton(
                onClick = { wantPosterAndFrames = true; retryEpoch += 1 },
                enabled = owner != null,
            ) { Text(failedNote) }
        }
    }
}

/**
 * One cache shared by every animated attachment in the process, holding bytes for a single owner
 * at a time.
 */
internal val encodedChatAnimations = ChatAnimationCache()
/**
 * Shared by every instance; tryAcquire never waits, so a fifth concurrent animation shows a button
 * instead.
 */
internal val chatAnimationSlots = Semaphore(4)
