/*
 * Loads a status's full image or thumbnail for the signed-in profile and shows it, a spinner, or
 * an error with retry, reporting readiness and failure to the caller. Image, failure flag and
 * reload counter are remembered per status, thumbnail flag, user and profile session, so any
 * change there starts fresh. The load effect also restarts when the app enters or leaves the
 * foreground, when enabled changes, or when retry bumps reload. A loaded image is dropped and
 * marked failed once the status's expiry passes.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.delay
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.statuses.data.StatusItem
import java.time.Instant
import java.util.concurrent.CancellationException

@Composable
internal fun StoryMediaPicture(
    item: StatusItem,
    thumbnail: Boolean = false,
    modifier: Modifier = Modifier.fillMaxSize(),
    crop: Boolean = false,
    enabled: Boolean = true,
    onReady: () -> Unit = {},
    onFailure: () -> Unit = {}
) {
    val repository = Xion.graph
    val auth by repository.auth().state.collectAsState()
    val foreground by repository.visibility().foreground.collectAsState()
    // The session captured at composition is checked again after the await, so an image loaded
    // under a session that has since been replaced is not shown.
    val profileSession = repository.auth().captureProfileSession()
    val authenticated = auth.user
    val statusId = item.id
    var image by remember(statusId, thumbnail, authenticated?.id, profileSession) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(statusId, thumbnail, authenticated?.id, profileSession) { mutableStateOf(false) }
    // Effect key: each increment restarts the load; it resets with the identity keys.
    var reload by remember(statusId, thumbnail, authenticated?.id, profileSession) { mutableStateOf(0) }
    // The effect reads the latest callbacks without restarting when they change.
    val currentOnReady by rememberUpdatedState(onReady)
    val currentOnFailure by rememberUpdatedState(onFailure)
    LaunchedEffect(statusId, thumbnail, foreground, enabled, authenticated?.id, profileSession, reload) {
        image = null
        failed = false
        currentOnFailure()
        // When backgrounded, disabled or signed out, image stays null and failed false, so the
        // spinner shows.
        if (foreground && enabled && auth.user != null) try {
            // Loads either the thumbnail or the full image, depending on thumbnail.
            val loaded = repository.storyMedia().image(item, thumbnail)
            // Runs after the await, so a throw from it marks the load failed instead of showing
            // the image.
            repository.auth().checkProfileSession(profileSession)
            // A story that expired during the load counts as failed; a null expiry always passes.
            check(item.expiresAt?.isAfter(Instant.now()) != false)
            image = loaded
            currentOnReady()
            // Hide the story once it expires
            item.expiresAt?.let {
                // Clamped to zero for an already-past expiry; an expiry 5000 ms ahead waits 5000
                // ms.
                val delayMs = (it.toEpochMilli() - System.currentTimeMillis()).coerceAtLeast(0L)
                delay(delayMs)
                image = null
                // After expiry the failure state shows the error, but the retry button stays
                // hidden because expiry has passed.
                failed = true
                currentOnFailure()
            }
        } catch (error: CancellationException) {
            // Coroutine cancellation from a key change or leaving composition must propagate, not
            // be shown as a load failure.
            throw error
        } catch (e: Exception) {
            // Any other exception, including a failed session or expiry check, sets the error
            // state and notifies the caller.
            failed = true
            currentOnFailure()
        }
    }
    // Shows the image if present, a spinner while neither loaded nor failed, and the error column
    // for failed full-size media.
    Box(modifier, contentAlignment = Alignment.Center) {
        val loaded = image
        if (loaded != null) {
            // Crop fills tiles edge to edge; Fit shows the whole picture letterboxed.
            Image(loaded, null, Modifier.fillMaxSize(), contentScale = if (crop) ContentScale.Crop else ContentScale.Fit)
        } else if (!failed) {
            CircularProgressIndicator()
        }
        // Thumbnails show no error or retry.
        if (failed && !thumbnail) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                PhotoError()
                // Retry is offered only while the story has not expired.
                if (item.expiresAt?.isAfter(Instant.now()) != false) {
                    // Incrementing reload restarts the effect and clears the error first.
                    TextButton(onClick = { reload += 1 }) { Text("Повторить") }
                }
            }
        }
    }
}

/**
 * Fixed error text shown above the retry button.
 */
@Composable
private fun PhotoError() = androidx.compose.material3.Text("История недоступна. Проверьте подключение и доступ.")
