/*
 * Hosts a WebView2-based YouTube player inside Compose through SwingPanel. For each target, the
 * effect gets the shared bridge from YouTubeRuntime.preload and a fresh profile directory from
 * profile(), then builds a Host on the Swing thread. It then polls the host and current() every
 * 100 ms, and its finally closes the host and hands host and profile to youtubeCards().cleanup.
 * YouTubeExpanded reuses the player full screen for an expanded target, deriving its own current()
 * from the target's owner pair.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.ui.platform.BackHandler
import ru.garsario.garsario.ui.platform.youtube113.WebView2YouTube

/**
 * current() must turn false once playback may no longer continue; it is checked after each
 * suspension and on every loop pass, and a false result ends the effect without showing an error.
 */
@Composable
fun YouTubeNativePlayer(
    target: YouTubeTarget,
    current: () -> Boolean,
    modifier: Modifier = Modifier.height(270.dp).fillMaxWidth(),
) {
    // Keyed on target, so a new target starts with no host and no failure shown.
    val panel = remember(target) { mutableStateOf<WebView2YouTube.Host?>(null) }
    val failed = remember(target) { mutableStateOf(false) }
    // The polling loop reads the newest current lambda without restarting the effect.
    val currentCheck = rememberUpdatedState(current)
    val uri = LocalUriHandler.current
    // A new target cancels this run, and its finally still closes the host this run built.
    LaunchedEffect(target) {
        val bridge = YouTubeRuntime.preload()
        // preload suspends, so whether this target is still current is checked again afterwards.
        if (!currentCheck.value()) return@LaunchedEffect
        // An unavailable bridge, including the cached fallback, shows the failure text; no profile
        // has been made at this point.
        if (!bridge.isAvailable) {
            failed.value = true
            return@LaunchedEffect
        }
        val profile = YouTubeRuntime.profile()
        if (!currentCheck.value()) {
            // The profile was made for a target that is no longer current, so it is discarded here
            // instead of being leaked.
            YouTubeRuntime.discardProfile(profile)
            return@LaunchedEffect
        }
        // The host is an AWT component and is built on the Swing thread.
        // NonCancellable keeps a built host from being dropped by cancellation, so the finally below
        // always closes it; a failed build discards the profile.
        val host = try {
            withContext(NonCancellable + Dispatchers.Swing) { bridge.Host(profile.toPath(), target.videoId) }
        } catch (e: Throwable) {
            YouTubeRuntime.discardProfile(profile)
            throw e
        }
        // Publishing the host makes the composable below embed it.
        panel.value = host
        try {
            // Poll the host until playback is no longer current, back is requested or a fallback is needed
            while (currentCheck.value()) {
                if (host.state.backRequested) {
                    // Clears the shared active target when it is this one, so the card or the
                    // expanded view stops composing this player.
                    YouTubePlayback.app.stop(target)
                    break
                }
                if (host.state.needsFallback) {
                    // The failure text with its external link replaces the player.
                    failed.value = true
                    break
                }
                delay(100)
            }
        } finally {
            // NonCancellable lets the host close and the panel clear even when the effect is
            // cancelled by a new target or by leaving composition, so no closed host stays on
            // screen.
            withContext(NonCancellable + Dispatchers.Swing) { host.close(); panel.value = null }
            // Runs only after the host has been closed and removed from the panel.
            Xion.graph.youtubeCards().cleanup(host, profile)
        }
    }
    // Three states: the failure text, the live host in a SwingPanel keyed on that host instance,
    // or a placeholder while no host exists yet.
    if (failed.value) {
        Column {
            Text("Встроенный плеер недоступен. Проверьте сеть и наличие Microsoft WebView2.")
            Text("Удалённые и запрещённые для встраивания ролики открываются только на YouTube.")
            // Opens only while still current; errors from the URI handler are swallowed.
            TextButton({ if (currentCheck.value()) { runCatching { uri.openUri("https://www.youtube.com/watch?v=${target.videoId}") } } }) { Text("Смотреть на YouTube") }
        }
    } else panel.value?.let { host -> key(host) { SwingPanel({ host }, modifier.heightIn(min = 200.dp).widthIn(min = 200.dp)) } } ?: Text("Подготовка плеера…")
}

/**
 * Composes nothing unless the active target is marked expanded; then it covers the screen with a
 * close button and the player.
 */
@Composable fun YouTubeExpanded() {
    val playback = remember { YouTubePlayback.app }
    val target by playback.active.collectAsState()
    val active = target?.takeIf { it.expanded } ?: return
    val auth by Xion.graph.auth().state.collectAsState()
    val foreground by Xion.graph.visibility().foreground.collectAsState()
    // owner is the user-id-to-session pair built as ownerKey by YouTubeMessageCards. A second
    // element of another type fails its cast inside runCatching, so it also counts as not current.
    val pair = active.owner as? Pair<*, *>
    // Playback counts as current only in the foreground, for the user stored in owner, and while
    // checkProfileSession does not throw. An owner that is not a Pair is never current.
    fun current() = foreground && pair != null && auth.user?.id == pair.first && runCatching { Xion.graph.auth().checkProfileSession(pair.second as AccountEnd) }.isSuccess
    // A change in visibility or auth stops playback at once, without waiting for the polling loop.
    LaunchedEffect(foreground, auth) { if (!current()) playback.stop(active) }
    BackHandler { playback.stop(active) }
    Surface(Modifier.fillMaxSize()) { Column(Modifier.fillMaxSize().padding(12.dp)) {
        TextButton({ playback.stop(active) }) { Text("Закрыть") }
        // current is a local function over this composition's collected values; the player's
        // rememberUpdatedState picks up the newest reference on each recomposition.
        YouTubeNativePlayer(active, ::current, Modifier.fillMaxWidth().weight(1f))
    } }
}
