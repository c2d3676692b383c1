package ru.garsario.garsario.core.calls.sfu

import kotlinx.serialization.json.JsonElement

/** Processes one SFU event received on the wire; events for another scope are ignored. */
internal suspend fun SfuMedia136.onWire(payload: JsonElement) {
    val event = try {
        SfuWire136.event(payload, scope)
    } catch (error: SfuWireException136) {
        // Only scope mismatches are swallowed; other parse failures reach the caller.
        if (error.scopeMismatch) return
        throw error
    }
    when (event) {
        is SfuWireEvent136.Ack -> event.requestId?.let { acknowledge(it) }
        is SfuWireEvent136.ActiveSpeakers ->
            notify(SfuNotice136.ActiveSpeakers(event.userIds))
        is SfuWireEvent136.Media -> when (val media = event.event) {
            is SfuEvent136.PublisherAnswer -> publisherAnswer(event.requestId, media.sdp)
            is SfuEvent136.SubscriberOffer -> subscriberOffer(event.requestId, media)
            is SfuEvent136.Candidate -> receiveCandidate(media)
            // A Closed event must carry closedCode, else IllegalArgumentException; requestClose =
            // false skips sending a close request.
            SfuEvent136.Closed -> finish(requireNotNull(event.closedCode), sendLeave = false)
        }
    }
}
