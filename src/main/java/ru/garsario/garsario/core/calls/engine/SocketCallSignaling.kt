/*
 * Adapts SocketService to CallSignaling. Events, connection state, merge support and the
 * authenticated user id are read from the socket afresh on each access. Emits are forwarded as
 * they are, except moderation, which is sent only while connected and then has its buffered copies
 * for that room dropped. Dropping buffered events goes straight to the socket.
 */
package ru.garsario.garsario.core.calls.engine

import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.calls.sfu.SfuSocket
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService

class SocketCallSignaling @Inject constructor(
    private val socket: SocketService
) : CallSignaling {
    override val events: Flow<SocketEvent> get() = socket.events
    override val connected: Boolean get() = socket.isConnected()
    override val callMergeSupported: Boolean get() = socket.callMergeSupported
    override val authenticatedUserId: String? get() = socket.authenticatedUserId

    /**
     * Hands the shared socket to SfuSocket.capture along with the given flag and attempt id.
     */
    internal fun captureSfu(
        enabled: Boolean, attemptId: String? = null
    ): SfuSocket? = SfuSocket.capture(socket, enabled, attemptId)

    override fun emit(event: String, data: JsonObject) {
        when (event) {
            // Moderation is only sent while connected and never left buffered for its room.
            "call:moderate" -> if (socket.isConnected()) {
                socket.emit(event, data)
                // The room is read from the payload's "room" field.
                socket.dropBufferedRoom(event, data.str("room"))
            }
            else -> socket.emit(event, data)
        }
    }

    override fun dropBuffered(event: String) {
        socket.dropBuffered(event)
    }

    override fun dropBufferedRoom(event: String, room: String?) {
        socket.dropBufferedRoom(event, room)
    }
}
