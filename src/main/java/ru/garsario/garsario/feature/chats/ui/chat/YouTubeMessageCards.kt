/*
 * Turns the YouTube links in a chat message into playable cards. Links come from
 * YouTubeLinks.fromText; for each link, graph.youtubeCards().card loads a title and preview bytes,
 * which are decoded into an ImageBitmap here. Which card is playing is shared app-wide through
 * YouTubePlayback.app, and a card shows the native player only while the active target equals its
 * own YouTubeTarget. Every load, button and background watch is gated by mayKeepActive, while
 * YouTubeCardContent only lays out what it is given.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeCardSnapshot
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeLinks
import ru.garsario.garsario.feature.chats.ui.media.youtube.YouTubeVideo

/**
 * Shows nothing when the text holds no links or no user is signed in. A null text is parsed as
 * empty, and the link list is rebuilt only when the text changes.
 */
@Composable
fun YouTubeMessageCards(message: ChatMessage, interactive: Boolean) {
    val videos = remember(message.text) { YouTubeLinks.fromText(message.text ?: "") }
    if (videos.isEmpty()) return
    // Remembered once, so this composition keeps the first graph it saw.
    val graph = remember { Xion.graph }
    val authState by graph.auth().state.collectAsState()
    val isForeground by graph.visibility().foreground.collectAsState()
    // Read on every recomposition rather than remembered; a new value changes ownerKey and
    // mayKeepActive and restarts the loading effect.
    val captured = graph.auth().captureProfileSession()
    // Without a signed-in user no cards are shown.
    val currentUserId = authState.user?.id ?: return
    val scope = rememberCoroutineScope()
    val externalUriHandler = LocalUriHandler.current
    // The single app-wide instance, so starting one card replaces whatever any other card was
    // playing.
    val playback = remember { YouTubePlayback.app }
    val active by playback.active.collectAsState()
    // Including captured means a new profile session gives a new key and drops the card state
    // built for the old one.
    val ownerKey = remember(currentUserId, captured) { currentUserId to captured }
    // A lambda, not a value, so each call rereads foreground, the signed-in user and the profile
    // session; a throwing session check counts as not allowed.
    val mayKeepActive = remember(interactive, graph, currentUserId, captured) {
        {
            interactive &&
                graph.visibility().isForeground() &&
                graph.auth().state.value.user?.id == currentUserId &&
                runCatching { graph.auth().checkProfileSession(captured) }.isSuccess
        }
    }
    // One card per link, each in its own key block, so its remembered card, preview and effects
    // belong to that owner and video and are dropped when any of those ids changes.
    videos.forEach { video ->
        key(ownerKey, message.chatId, message.id, video.id) {
            val videoKey = remember(ownerKey, message.chatId, message.id, video.id) {
                // Built with expanded false, so it differs from the active target while that
                // target is marked expanded; the checks below rely on this.
                YouTubeTarget(ownerKey, message.chatId, message.id, video.id)
            }
            var card by remember { mutableStateOf<YouTubeCardSnapshot?>(null) }
            var preview by remember { mutableStateOf<ImageBitmap?>(null) }
            // Reruns when foreground, interactivity or session changes; if the card may not stay
            // active it stops playback and loads nothing.
            LaunchedEffect(isForeground, interactive, captured) {
                if (!mayKeepActive()) { playback.stop(videoKey); return@LaunchedEffect }
                // The lambda is handed over unevaluated, so any check made inside card() sees the
                // state at that moment rather than at launch.
                card = graph.youtubeCards().card(
                    currentUserId,
                    captured,
                    video,
                    mayKeepActive
                )
                // Missing preview bytes clear any earlier preview.
                val bytes = card?.previewBytes ?: run { preview = null; return@LaunchedEffect }
                // Decoding runs off the main thread; any decode failure yields no preview rather
                // than an error.
                preview = withContext(Dispatchers.IO) {
                    runCatching {
                        // Example: a 3000×200 image fails the size check, runCatching turns that
                        // into null and the card shows no preview; the Skia image is closed by use
                        // either way.
                        SkiaImage.makeFromEncoded(bytes).use { image ->
                            // Rejects empty or oversized previews
                            require(image.width in 1..2048 && image.height in 1..2048)
                            image.toComposeImageBitmap()
                        }
                    }.getOrNull()
                }
            }
            // Stops playback when this card leaves composition or its key changes.
            DisposableEffect(videoKey) { onDispose { playback.stop(videoKey) } }
            // Restarts each time the shared active target changes, which also cancels the polling
            // left over from the previous value.
            LaunchedEffect(active) {
                // Clearing expanded makes this watch run for this video both inline and full
                // screen, since videoKey is compared without that flag.
                if (active?.copy(expanded = false) != videoKey) return@LaunchedEffect
                // Stops playback once the card may no longer stay active
                while (mayKeepActive()) delay(200)
                // Reached only when the loop ends on its own; if active changes first, the
                // cancelled delay ends the effect before this line.
                playback.stop(videoKey)
            }
            // Unlike the check above, this compares expanded too, so it is false while this target
            // is marked expanded.
            val isActive = active == videoKey
            // interactive is evaluated during composition; foreground and auth are collected
            // states, so a change in either recomposes the card and evaluates it again.
            YouTubeCardContent(
                title = card?.title,
                preview = preview,
                interactive = mayKeepActive(),
                playing = isActive,
                onPlay = { playback.start(videoKey, mayKeepActive) },
                onStop = { playback.stop(videoKey) },
                onExpand = { playback.expand(videoKey, mayKeepActive) },
                onExternal = { if (mayKeepActive()) runCatching { externalUriHandler.openUri(video.watchUrl) } },
                player = { YouTubeNativePlayer(videoKey, mayKeepActive) },
            )
        }
    }
}

/**
 * Stateless layout of one card: a title (fallback text when null, at most three lines), a source
 * label, then either the player or the preview with a play button, a stop and full-screen row
 * while playing, and an external link that is always present. Only stop ignores interactive, so
 * playback can always be ended.
 */
@Composable
internal fun YouTubeCardContent(
    title: String?,
    preview: ImageBitmap?,
    interactive: Boolean,
    playing: Boolean,
    onPlay: () -> Unit,
    onStop: () -> Unit,
    onExpand: () -> Unit,
    onExternal: () -> Unit,
    player: @Composable () -> Unit,
) {
    // Width stays between 220 and 480 dp whatever the title or preview size.
    Surface(
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier
            .widthIn(min = 220.dp, max = 480.dp)
            .padding(top = 8.dp),
    ) {
        Column(Modifier.padding(10.dp)) {
            Text(
                text = title ?: "Видео YouTube",
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                "YouTube",
                style = MaterialTheme.typography.labelSmall
            )
            // The player is composed only while this card is playing.
            if (playing) player() else {
                // Without a decoded preview only the play button is shown.
                preview?.let {
                    Image(
                        it,
                        null,
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = 200.dp)
                    )
                }
                TextButton(onPlay, enabled = interactive) { Text("Воспроизвести в приложении") }
            }
            if (playing) Row {
                TextButton(onStop) { Text("Остановить") }
                TextButton(onExpand, enabled = interactive) { Text("На весь экран") }
            }
            TextButton(onExternal, enabled = interactive) { Text("Открыть в YouTube") }
        }
    }
}
