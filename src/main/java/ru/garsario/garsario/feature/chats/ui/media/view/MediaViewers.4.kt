package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.common.playbackUri
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia
import ru.garsario.garsario.ui.MediaDialog
import ru.garsario.garsario.ui.platform.BackHandler

/** Clamps a pan offset so the (scaled) content never leaves the viewport:
 *  with scale `s` we may pan at most `viewport·(s−1)/2` in each direction, always 0 at s = 1. */
private fun clampOffset(
    o: Offset,
    scale: Float,
    width: Float,
    height: Float,
): Offset {
    // With scale 2 and width 1000, maxX is 500, so x stays within ±500. Below scale 1 the bound
    // would go negative, and coerceIn throws when min exceeds max, so it is floored at 0.
    val maxX = (width * (scale - 1f) / 2f).coerceAtLeast(0f)
    val maxY = (height * (scale - 1f) / 2f).coerceAtLeast(0f)
    return Offset(o.x.coerceIn(-maxX, maxX), o.y.coerceIn(-maxY, maxY))
}

/** The video viewer dialog. The playable file is fetched through the chat
 *  player cache and handed to [VideoViewerOpenState] once it is on disk. */
@Composable
fun VideoPlayerDialog(
    att: Attachment,
    onDismiss: () -> Unit,
) {
    val media = rememberChatMedia()
    val url = att.url
    val localPath = att.localPath
    val uri =
        remember(url, localPath) { playbackUri(att) }
    // Open state is kept per `uri`; a null uri means there is nothing to play.
    val opening = remember(uri) { VideoViewerOpenState(uri != null) }
    val source = opening.source
    val busy =
        remember(uri) { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    BackHandler(onBack = onDismiss)

    // Opening the viewer stops any playing voice note.

    LaunchedEffect(uri) { media.voicePlayer().stop() }

    // Fetch the file through the player cache, then hand its file URI to the open state;
    // any failure other than cancellation marks the download as failed.
    LaunchedEffect(uri) {

        // A null uri skips fetching, leaving the open state as created with false.
        val u = uri ?: return@LaunchedEffect

        try {

            val file = media.playerCache().file(u)

            opening.loaded(file.toURI().toString())

        } catch (e: CancellationException) {

            // Rethrown so that leaving the dialog or a new uri cancels the fetch instead of
            // marking it failed.
            throw e

        } catch (_: Exception) {

            opening.downloadFailed()
        }
    }

    MediaDialog(onDismiss = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        `VideoPlayerDialog$lambda$10`(
            source,
            opening,
            media,
            onDismiss,
            busy,
            uri,
            scope,
            menu,
        )
    }
}
