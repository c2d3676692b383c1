/*
 * Identifies one join attempt of one call in one room at one generation. SfuWire compares whole
 * scopes by data-class equality to filter events.
 */
package ru.garsario.garsario.core.calls.sfu

data class SfuScope(
    val room: String,
    val callId: String,
    val clientJoinAttemptId: String,
    val generation: String,
) {
    /**
     * Any invalid identifier throws IllegalArgumentException, so every instance has passed these
     * checks.
     */
    init {
        require(
            room.sfuId() && callId.sfuId() &&
                clientJoinAttemptId.sfuUuid() && generation.sfuUuid(),
        )
    }
}
