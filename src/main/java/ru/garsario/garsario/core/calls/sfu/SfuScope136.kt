package ru.garsario.garsario.core.calls.sfu

data class SfuScope136(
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
            room.sfuId136() && callId.sfuId136() &&
                clientJoinAttemptId.sfuUuid136() && generation.sfuUuid136(),
        )
    }
}
