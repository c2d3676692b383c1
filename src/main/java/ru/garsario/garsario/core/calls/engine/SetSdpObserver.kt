/*
 * Turns the engine's callback for applying a session description into a coroutine result: success
 * resumes with Unit, and failure resumes with an RtcException.
 */
package ru.garsario.garsario.core.calls.engine

import dev.onvoid.webrtc.SetSessionDescriptionObserver

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

/** Ждёт, пока движок применит описание. */
internal class SetSdpObserver(
    private val cont: CancellableContinuation<Unit>,
) : SetSessionDescriptionObserver {
    override fun onSuccess() {
        // A cancelled or already resumed continuation is left alone, so a late callback does not
        // resume it a second time.
        if (cont.isActive) cont.resume(Unit)
    }

    override fun onFailure(error: String?) {
        if (cont.isActive) {
            cont.resumeWithException(RtcException(error ?: "описание не применено"))
        }
    }
}
