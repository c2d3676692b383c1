/*
 * Closed set of presence inputs: a new demand, a socket event, an epoch-tagged batch of per-id
 * stamps, or a periodic tick.
 */
package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.realtime.SocketEvent

internal sealed interface PresenceInput {
    data class Demand(val value: PresenceDemand) : PresenceInput
    data class Event(val value: SocketEvent) : PresenceInput
    data class Batch(val epoch: Long, val results: List<Pair<String, PresenceStamp?>>) : PresenceInput
    data object Tick : PresenceInput
}
