package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.Instant
import kotlinx.coroutines.delay
import ru.garsario.garsario.ui.motion.Surface

private const val MAX_TILES = 4

/**
 * One post card.
 *
 * [timeUpdatesEnabled] — подписка на tick относительного времени в шапке, пока экран STARTED.
 * При false время остаётся таким, каким было при первом показе.
 */
@Composable
public fun PostCard(
    item: PostItem,
    onLike: () -> Unit,
    onComments: () -> Unit,
    onDelete: () -> Unit,
    onOpenPhoto: (index: Int) -> Unit,
    modifier: Modifier = Modifier,
    onReport: (() -> Unit)? = {},
    timeUpdatesEnabled: Boolean = true,
) {
    val post = item.post
    val scheme = MaterialTheme.colorScheme
    val type = MaterialTheme.typography
    // Tick относительного времени в шапке; корутина перезапускается при смене owner, флага или id поста.
    val lifecycleOwner = LocalLifecycleOwner.current
    val now by produceState(initialValue = Instant.now(), lifecycleOwner, timeUpdatesEnabled, post.id) {
        // When false, the producer returns at once and the time stays as first captured.
        if (timeUpdatesEnabled) {
            // Runs the loop only while STARTED and cancels it below that. Each return to STARTED
            // restarts the block, so the time refreshes at once instead of waiting out the delay.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    value = Instant.now()
                    // The header's relative time can lag the clock by up to one minute.
                    delay(60_000L)
                }
            }
        }
    }

    Surface(modifier = modifier.fillMaxWidth(), color = scheme.background) {
        PostCardContent(scheme, post, item, onDelete, onReport, type, now, onOpenPhoto, onComments, onLike)
    }
}
