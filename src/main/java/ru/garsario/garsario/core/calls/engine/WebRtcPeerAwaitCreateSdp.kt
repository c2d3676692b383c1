/*
 * Suspends until the engine's create-offer or create-answer callback fires, then returns the SDP
 * text. The caller passes a lambda that starts the creation with the observer given to it. A null
 * description or a failure resumes with an RtcException instead.
 */
package ru.garsario.garsario.core.calls.engine

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCSessionDescription

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import ru.garsario.garsario.core.calls.engine.WebRtcBackend.WebRtcPeer

/** offer/answer: JVM не возвращает описание синхронно, забираем через observer. */
internal suspend fun WebRtcPeer.createSdp(
    start: (CreateSessionDescriptionObserver) -> Unit,
): String = suspendCancellableCoroutine { cont ->
    start(
        object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription?) {
                // A callback that arrives after cancellation or after an earlier resume is
                // ignored.
                if (!cont.isActive) return
                if (description == null) {
                    cont.resumeWithException(RtcException("пустое описание сессии"))
                } else {
                    cont.resume(description.sdp)
                }
            }

            override fun onFailure(error: String?) {
                if (cont.isActive) {
                    cont.resumeWithException(RtcException(error ?: "описание не создано"))
                }
            }
        },
    )
}
