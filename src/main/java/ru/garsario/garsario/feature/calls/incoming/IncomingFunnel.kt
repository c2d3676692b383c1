/*
 * Decides whether an incoming call rings full screen, is offered as waiting, or is ignored, and
 * keeps the calls now ringing. offer checks sessions before adding a call. resolve and cancel mark
 * the session cancelled in sessions, then remove the matching calls from the list.
 */
package ru.garsario.garsario.feature.calls.incoming

/**
 * Входная воронка входящих звонков: держит список звонящих и отмечает показанные и отменённые сеансы в [sessions].
 */
class IncomingFunnel(val sessions: CallSessions) {

    /**
     * Kept in arrival order, so the newest call is last and is what top returns.
     */
    private val list = ArrayList<IncomingCall>()

    sealed interface Offer {
        /** Полноэкранный входящий. */
        data object Ring : Offer

        /** Ожидающий во время активного звонка. */
        data object Waiting : Offer

        /** Звонок не показывается; [reason] объясняет почему. */
        data class Ignored(val reason: String) : Offer
    }

    val ringing: List<IncomingCall>
        get() = list.toList()

    val top: IncomingCall?
        get() = list.lastOrNull()

    fun isRinging(key: String): Boolean = list.any { it.key == key }

    fun offer(call: IncomingCall, callActive: Boolean): Offer {
        if (call.roomId.isEmpty()) return Offer.Ignored("нет комнаты")
        if (sessions.isCancelled(call.key)) return Offer.Ignored("сеанс уже отменён")
        if (isRinging(call.key)) return Offer.Ignored("уже звонит")
        if (callActive) {
            // During an active call a waiting offer is marked shown but never added to the ringing
            // list.
            return if (sessions.tryMarkShown(call.key)) Offer.Waiting else Offer.Ignored("ожидающий уже предложен")
        }
        if (!sessions.tryMarkShown(call.key)) return Offer.Ignored("дубль показа")
        list.add(call)
        return Offer.Ring
    }

    fun resolve(call: IncomingCall): IncomingCall? {
        sessions.markCancelled(call.key, call.hasSession)
        // Only the first call with this key is removed; null means it was not ringing.
        val index = list.indexOfFirst { it.key == call.key }
        return if (index >= 0) list.removeAt(index) else null
    }

    fun cancel(roomId: String, callId: String): List<IncomingCall> {
        // The call counts as a session only when callId is non-empty and differs from roomId, e.g.
        // room "r" with call "r" is not one.
        val session = callId.isNotEmpty() && callId != roomId
        // An empty callId falls back to roomId as the cancelled key.
        sessions.markCancelled(callId.ifEmpty { roomId }, session)
        // Без комнаты и звонка снимаются все; сеансовые звонки сверяются по callId, остальные по комнате.
        val hit = list.filter { c ->
            when {
                roomId.isEmpty() && callId.isEmpty() -> true
                // Calls without hasSession fall through to room matching even when a session id is
                // given.
                session && c.hasSession -> c.callId == callId
                else -> roomId.isEmpty() || c.roomId == roomId
            }
        }
        list.removeAll(hit.toSet())
        return hit
    }

    fun clear(): List<IncomingCall> {
        val all = list.toList()
        list.clear()
        return all
    }
}
