/*
 * Decodes one incoming SFU message against this session's scope and routes it by type. Acks go to
 * acknowledge, speaker lists become notices, and media events go to the publisher-answer,
 * subscriber-offer, candidate or finish handlers. A message for a different scope is dropped
 * silently.
 */
package ru.garsario.garsario.core.calls.sfu

import kotlinx.serialization.json.JsonElement

/** Processes one SFU event received on the wire; events for another scope are ignored. */
internal suspend fun SfuMedia.onWire(payload: JsonElement) {
    val event = try {
        SfuWire.event(payload, scope)
    } catch (error: SfuWireException) {
        // Only scope mismatches are swallowed; other parse failures reach the caller.
        if (error.scopeMismatch) return
        throw error
    }
    // An Ack without a requestId does nothing. The Closed branch passes sendLeave = false to
    // finish.
    when (event) {
        is SfuWireEvent.Ack -> event.requestId?.let { acknowledge(it) }
        is SfuWireEvent.ActiveSpeakers ->
            notify(SfuNotice.ActiveSpeakers(event.userIds))
        is SfuWireEvent.Media -> when (val media = event.event) {
            is SfuEvent.PublisherAnswer -> publisherAnswer(event.requestId, media.sdp)
            is SfuEvent.SubscriberOffer -> subscriberOffer(event.requestId, media)
            is SfuEvent.Candidate -> receiveCandidate(media)
            // A Closed event must carry closedCode, else IllegalArgumentException; requestClose =
            // false skips sending a close request.
            SfuEvent.Closed -> finish(requireNotNull(event.closedCode), sendLeave = false)
        }
    }
}
