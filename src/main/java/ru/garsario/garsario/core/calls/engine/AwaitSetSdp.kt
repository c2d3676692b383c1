/*
 * Suspends a coroutine until the observer passed to the start block reports success or failure,
 * turning a callback API into a suspending call.
 */
package ru.garsario.garsario.core.calls.engine

import dev.onvoid.webrtc.SetSessionDescriptionObserver

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Спим, пока SetSessionDescriptionObserver не вызовет onSuccess/onFailure.
 */
internal suspend fun awaitSetSdp(start: (SetSessionDescriptionObserver) -> Unit) {
    suspendCancellableCoroutine<Unit> { cont ->
        start(object : SetSessionDescriptionObserver {
            override fun onSuccess() {
                if (cont.isActive) cont.resume(Unit)
            }

            override fun onFailure(error: String) {
                // The failure message is rethrown from awaitSetSdp as IllegalStateException; the
                // isActive check skips resuming once the coroutine is cancelled.
                if (cont.isActive) cont.resumeWithException(IllegalStateException(error))
            }
        })
    }
}
