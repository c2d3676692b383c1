/*
 * Turns a NetPlatform's listener callbacks into a buffered Flow of NetKind values. Each collection
 * registers its own listener, emits the current kind once registration succeeds, and then forwards
 * each kind event. A lost event is not emitted directly: it triggers a delayed query of the
 * current kind. A revision counter shared under one lock lets any newer event suppress that
 * pending recheck. Platform exceptions become NetKind.Other, or, when registration fails, a flow
 * that emits nothing until cancelled.
 */
package ru.garsario.garsario.core.net

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Real network changes, converted from callbacks to a Flow.
 * Initial kind + every change.
 */
@Singleton
class NetWatch(private val platform: NetPlatform) {

    @Inject
    constructor() : this(WindowsNetPlatform())

    /** Same as [pathChanges] with consecutive duplicates dropped. */
    fun changes(): Flow<NetKind> = pathChanges().distinctUntilChanged()

    /**
     * Network kind events without deduplication, so repeated kinds are
     * delivered as well.
     */
    fun pathChanges(): Flow<NetKind> = callbackFlow<NetKind> {
        val eventLock = Any()
        // Bumped by every event, so onLost can later tell whether anything newer arrived after it.
        var revision = 0L
        val listener = object : NetPlatform.Listener {
            override fun onKind(kind: NetKind) {
                synchronized(eventLock) {
                    revision++
                    trySend(kind)
                }
            }

            override fun onLost() {
                val lostRevision = synchronized(eventLock) {
                    revision++
                    revision
                }
                // Re-check after a short delay unless a newer event has arrived meanwhile.
                launch {
                    delay(LOST_RECHECK_DELAY)
                    val kind = current()
                    synchronized(eventLock) {
                        // For example, onLost sets revision to 5; an onKind within 500 ms makes it
                        // 6, so this recheck's result is dropped.
                        if (revision == lostRevision) {
                            trySend(kind)
                        }
                    }
                }
            }
        }
        // Registration failure is swallowed, and the flow then only waits in awaitClose.
        val registration = try {
            platform.watch(listener)
        } catch (e: Exception) {
            null
        }
        if (registration != null) {
            // Read only after watch succeeds, so a change during registration still arrives
            // through the listener.
            val initialKind = current()
            trySend(initialKind)
        }
        awaitClose {
            try {
                registration?.close()
            } catch (e: Exception) {
            }
        }
    }.buffer(Channel.UNLIMITED)

    /**
     * Any platform exception maps to Other, so neither callers nor the lost-event recheck see it.
     */
    fun current(): NetKind = try {
        platform.activeKind()
    } catch (e: Exception) {
        NetKind.Other
    }

    private companion object {
        val LOST_RECHECK_DELAY: Duration = 500.milliseconds
    }
}
