package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.time.Instant
import kotlinx.coroutines.delay
import ru.garsario.garsario.core.platform.AppDirs

fun directVideoTiles(
    tiles: List<CallTile>,
    title: String,
    avatarUrl: String?,
    peerUserId: String? = null,
): Pair<CallTile, CallTile> {
    // Throws NoSuchElementException when tiles holds no local tile.
    val local = tiles.first { it.isLocal }
    val remote = tiles.firstOrNull { !it.isLocal && it.pending == null }
        ?: CallTile("peer", title, avatarUrl = avatarUrl, isSpeaking = true, peerUserId = peerUserId)
    return local to remote.copy(
        name = title,
        avatarUrl = remote.avatarUrl ?: avatarUrl,
    )
}

/**
 * Whether the chrome-tap hint should be visible. Each time the chrome gets [hidden] the hint is
 * shown while it has been shown fewer than two times so far, counted in prefs. A non-null
 * [override] takes precedence over the stored counter.
 */
@Composable
private fun rememberChromeHint(hidden: Boolean, override: Boolean?): Boolean {
    val internal = remember { mutableStateOf(false) }
    LaunchedEffect(hidden) {
        if (!hidden) return@LaunchedEffect
        val prefs = AppDirs.prefs("call_screen")
        val seen = prefs.getInt("chrome_hint_shown", 0)
        internal.value = seen < 2
        if (internal.value) {
            // Counting only shown hints caps the hint at two showings.
            prefs.edit().putInt("chrome_hint_shown", seen + 1).apply()
        }
    }
    return override ?: internal.value
}

/** Touch exploration is reported as off. */
@Composable
private fun rememberTouchExploration(): Boolean {
    return false
}

/**
 * Current wall-clock instant that advances (recomposes) every second, phase-locked to [anchor].
 */
@Composable
private fun rememberSecondTicker(anchor: Instant?): Instant =
    produceState(initialValue = Instant.now(), anchor) {
        while (true) {
            val nowMs = System.currentTimeMillis()
            // The double modulo keeps the phase in 0..999 even when now is before anchor, since
            // Kotlin's % keeps the sign. Example: anchor at .300 and now at .750 gives phase 450
            // and a 551 ms delay.
            val phaseMs = if (anchor != null) {
                val a = anchor.toEpochMilli()
                ((nowMs - a) % 1000 + 1000) % 1000
            } else nowMs % 1000
            delay(1000 - phaseMs + 1) // +1ms → land just after the boundary
            value = Instant.now()
        }
    }.value

/** Pops the back stack down to and including [entry]; does nothing when [entry] isn't on it. */
fun NavHostController.popEntry(entry: NavBackStackEntry) {
    // Without this check, the loop would pop the whole stack looking for an absent entry.
    if (currentBackStack.value.none { it.id == entry.id }) return
    while (true) {
        val top = currentBackStackEntry ?: return
        var popped = false
        popBackStack().also { popped = it }
        // Stops when nothing was popped (empty stack) or the entry just popped was the target.
        if (!popped || top.id == entry.id) break
    }
}
