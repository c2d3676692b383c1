package ru.garsario.garsario.feature.safety.ui

import kotlinx.coroutines.flow.Flow

/** Forwards each message from [events] to [onMessage]. */
internal suspend fun collectMessages(events: Flow<String>, onMessage: (String) -> Unit) {
    // This suspends until events completes; cancelling the calling coroutine stops collection.
    events.collect { message -> onMessage(message) }
}
