/*
 * Publishes the current instant into a produceState scope and refreshes it once a minute until the
 * coroutine is cancelled.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.runtime.ProduceStateScope
import java.time.Instant
import kotlinx.coroutines.delay

private suspend fun tickNow(scope: ProduceStateScope<Instant>) {
    while (true) {
        scope.value = Instant.now()
        delay(60_000L)
    }
}
